/*
 * Shows a results screen built from the players list and two plain numbers, and hands control to
 * onAutoAdvance exactly once. A three-second timer and the VIEW LEADERBOARD button both go through
 * advanceOnce, which sets the advanced flag before calling out, so whichever fires first wins and
 * the other does nothing. The ranking is recomputed from players on every recomposition.
 * currentScore and totalQuestions are shown as passed and are never checked against that list.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.ui.components.AvatarImage
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.GoldGradient
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * The room's standings right after the last question: highest score first, ties to the faster
 * player. Moves on after three seconds or on VIEW LEADERBOARD, only once.
 */
@Composable
fun LiveStatsScreen(
    roomName: String,
    currentScore: Int,
    totalQuestions: Int,
    players: List<PlayerInRoom>,
    onAutoAdvance: () -> Unit
) {
    // Plain remember, not rememberSaveable: the flag lives only as long as this composition, so a
    // fresh composition starts both the timer and the guard over again.
    var advanced by remember { mutableStateOf(false) }
    // The effect below starts once and keeps its first lambda. Reading the callback through this
    // state makes it call the newest onAutoAdvance the parent passed, not the one from the first
    // composition.
    val currentOnAdvance by rememberUpdatedState(onAutoAdvance)
    // Both the flag and the callback are read when the lambda runs, not when it is built. Example:
    // a tap at 1.2 s sets advanced and calls out; at 3 s the timer calls this again and it returns
    // without a second call.
    val advanceOnce = {
        if (!advanced) {
            advanced = true
            currentOnAdvance()
        }
    }

    // Keyed on Unit, so it starts once on entering composition. Leaving the screen before three
    // seconds cancels the delay, and nothing is called.
    LaunchedEffect(Unit) {
        delay(3000)
        advanceOnce()
    }

    // Score descending, then responseTimeMs ascending. Example: A has 50 pts in 4000 ms, B has 50
    // pts in 3200 ms and C has 60 pts, giving C, B, A. sortedWith is stable, so rows equal on both
    // keys keep their order from players.
    val ranked = players.sortedWith(compareByDescending<PlayerInRoom> { it.score }.thenBy { it.responseTimeMs })

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
            Text("Live Stats", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(roomName, color = TextMuted, fontSize = 13.sp)
            Spacer(modifier = Modifier.height(16.dp))

            LedgerCard {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Your score", color = TextSecondary, fontSize = 13.sp)
                    Text("$currentScore", color = GoldPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
                }
                Column {
                    Text("Questions", color = TextSecondary, fontSize = 13.sp)
                    Text("$totalQuestions", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // The weight gives the list the height left between the score card and the button, so
            // the button stays on screen and only the list scrolls.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(ranked) { index, p ->
                    LedgerCard {
                        // Rank is the position in the sorted list, so two players equal on both
                        // keys still get different numbers.
                        Text("#${index + 1}", color = GoldPrimary, fontSize = 14.sp, fontWeight = FontWeight.Black)
                        Spacer(modifier = Modifier.width(10.dp))
                        AvatarImage(avatarUrl = p.avatarUrl, gender = if (p.isMale) "Male" else "Female", size = 32.dp)
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(p.name, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Text("${p.score}", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            GradientActionButton(text = "VIEW LEADERBOARD", onClick = advanceOnce, brush = GoldGradient)
        }
    }
}
