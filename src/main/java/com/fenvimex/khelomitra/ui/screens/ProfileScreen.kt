/*
 * Draws a profile page entirely from its parameters and forwards every tap to a callback; it keeps
 * no state of its own. A scrolling column holds the avatar, the names, a row of three counters and
 * the menu. The bottom bar sits below that column, outside the scroll. The wallet page is reached
 * only through the bottom bar, since no menu row calls onWalletClick.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.ui.components.AvatarImage
import com.fenvimex.khelomitra.ui.components.BottomNavBar
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * The user's profile: identity, three counters, and the menu of account pages. winRate is shown
 * as given with one decimal.
 */
@Composable
fun ProfileScreen(
    displayName: String,
    username: String,
    phoneNumber: String,
    avatarUrl: String,
    gender: String,
    quizzesPlayed: Long,
    quizzesWon: Long,
    winRate: Double,
    onMyStatsClick: () -> Unit,
    onQuizHistoryClick: () -> Unit,
    onWalletClick: () -> Unit,
    onClaimsClick: () -> Unit,
    onHomeClick: () -> Unit,
    onCreateQuizClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onEditProfileClick: () -> Unit,
    onLogout: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        // The outer column splits the height. The weighted inner column gets whatever the bottom
        // bar leaves, so the bar stays pinned and only the content above it scrolls.
        Column(modifier = Modifier.fillMaxSize()) {
            // verticalScroll is applied before padding, so the padding scrolls with the content
            // instead of framing a fixed viewport.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AvatarImage(avatarUrl = avatarUrl, gender = gender, size = 88.dp, showBorder = true)
                Spacer(modifier = Modifier.height(10.dp))
                Text(displayName, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // The @ is added here, so username is expected without it; a value that already
                // starts with @ would show two.
                Text("@$username", color = GoldPrimary, fontSize = 14.sp)
                Text(phoneNumber, color = TextMuted, fontSize = 13.sp)
                Spacer(modifier = Modifier.height(16.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each card sits in a Box weighted 1f, which gives three equal widths. On a
                    // 340 dp content width with two 10 dp gaps, each gets (340 − 20) / 3 ≈ 106.7
                    // dp. winRate 66.666 prints as "66.7%", using the decimal mark of the default
                    // locale.
                    listOf(
                        "Played" to "$quizzesPlayed",
                        "Won" to "$quizzesWon",
                        "Win rate" to "%.1f%%".format(winRate)
                    ).forEach { (label, value) ->
                        Box(modifier = Modifier.weight(1f)) {
                            LedgerCard {
                                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(value, color = GoldPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
                                    Text(label, color = TextSecondary, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))
                // The rows appear in this order, 10 dp apart. Logout is just another row here and
                // calls onLogout with no confirmation.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SettingsRowItem(icon = "✏️", title = "Edit Profile", onClick = onEditProfileClick)
                    SettingsRowItem(icon = "📊", title = "My Stats", onClick = onMyStatsClick)
                    SettingsRowItem(icon = "🕘", title = "Quiz History", onClick = onQuizHistoryClick)
                    SettingsRowItem(icon = "🧾", title = "Claim Requests", onClick = onClaimsClick)
                    SettingsRowItem(icon = "⚙️", title = "Settings", onClick = onSettingsClick)
                    SettingsRowItem(icon = "🚪", title = "Logout", onClick = onLogout)
                }
            }

            // onProfileClick is an empty lambda, so tapping the tab that is already selected does
            // nothing.
            BottomNavBar(
                selected = "Profile",
                onHomeClick = onHomeClick,
                onCreateQuizClick = onCreateQuizClick,
                onWalletClick = onWalletClick,
                onProfileClick = {}
            )
        }
    }
}
