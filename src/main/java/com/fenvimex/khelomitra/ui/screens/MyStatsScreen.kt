/*
 * Shows a back header, the username and one card per counter from stats. It changes nothing, and
 * onBackClick is only forwarded to the header.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.data.model.UserStats
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * The user's counters as stored; winRate is shown as given with one decimal.
 */
@Composable
fun MyStatsScreen(
    username: String,
    stats: UserStats,
    onBackClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        // spacedBy puts 10 dp between children, and the spacers add to that gap rather than
        // replace it. The column does not scroll.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            BackTitleHeader(title = "My Stats", onBackClick = onBackClick)
            Spacer(modifier = Modifier.height(8.dp))
            Text(username, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(8.dp))

            // Label and value pairs drive identical cards, so a new counter needs only one more
            // pair. format uses the default locale: 42.857 shows as "42.9%" here but may show a
            // comma as the decimal mark elsewhere.
            listOf(
                "Quizzes played" to "${stats.quizzesPlayed}",
                "Quizzes won" to "${stats.quizzesWon}",
                "Total earnings" to "${stats.totalEarnings} coins",
                "Win rate" to "%.1f%%".format(stats.winRate)
            ).forEach { (label, value) ->
                LedgerCard {
                    // The weighted label takes the leftover space, which pushes each value to the
                    // card's far end.
                    Text(label, color = TextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text(value, color = GoldPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
