/*
 * Runs the waiting room before a quiz: the room card, a grid of joined players, and host or guest
 * buttons. It also turns the room's COUNTDOWN status into a per-second timer. The timer lives in
 * one effect keyed by the status and end time. It recomputes the remaining seconds from the clock
 * on each tick and, at zero, calls the newest onStartQuiz once, guarded by the remembered started
 * flag. Room data may be null while loading, in which case defaults fill the title and capacity.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.ui.components.AppBackButton
import com.fenvimex.khelomitra.ui.components.CoinChip
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.GoldGradient
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary

/**
 * Lobby of a room. While the room's status is COUNTDOWN the seconds to countdownEndTime tick down
 * and onStartQuiz runs once at zero. The back button leaves the lobby (onBackClick).
 */
@Composable
fun WaitingLobbyScreen(
    roomId: String,
    roomData: QuizRoom?,
    joinedPlayers: List<PlayerInRoom>,
    userUid: String,
    coinBalance: Long,
    isHostOfRoom: Boolean,
    onStartQuiz: () -> Unit,
    onShareClick: () -> Unit,
    onBackClick: () -> Unit,
    onWalletClick: () -> Unit,
    onCancelRoom: () -> Unit
) {
    // Null roomData counts as not counting down, and a missing end time becomes 0.
    val isCountdown = roomData?.status == "COUNTDOWN"
    val countdownEnd = roomData?.countdownEndTime ?: 0L
    // Both values are remembered without a key, so they survive recompositions of this screen but
    // start over if it leaves composition.
    var secondsLeft by remember { mutableLongStateOf(0L) }
    var started by remember { mutableStateOf(false) }
    val startQuiz by rememberUpdatedState(onStartQuiz)

    // Keyed on both values, so the loop restarts when the status flips or the end time moves; a
    // new countdownEndTime makes it count to the new target.
    LaunchedEffect(isCountdown, countdownEnd) {
        if (!isCountdown) return@LaunchedEffect
        while (true) {
            // Rounds up to whole seconds: 2500 ms left gives (2500+999)/1000 = 3, 1 ms gives 1,
            // and only at 0 ms or later does it reach 0. Reading the clock on every pass keeps the
            // count right even if a delay runs long.
            secondsLeft = ((countdownEnd - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0L)
            if (secondsLeft == 0L) break
            delay(1000)
        }
        // The flag stops a second start if the effect restarts after reaching zero, for instance
        // when the end time changes after the countdown has already finished.
        if (!started) {
            started = true
            startQuiz()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title is weighted, so it takes the middle and pushes the coin chip to the right
        // edge.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onClick = onBackClick)
            Text(
                "Waiting Lobby",
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f).padding(start = 8.dp)
            )
            CoinChip(coinBalance, onWalletClick)
        }
        Spacer(modifier = Modifier.height(16.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(CardBackground)
                .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(roomData?.title ?: "Quiz Room", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text("Room Code: $roomId", color = GoldPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            // With no room data the capacity shows as 0, e.g. "Players joined: 2 / 0".
            Text(
                "Players joined: ${joinedPlayers.size} / ${roomData?.maxPlayers ?: 0}",
                color = TextPrimary,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = if (isCountdown) "Quiz starts in $secondsLeft s" else "Waiting for players…",
                color = if (isCountdown) GoldPrimary else TextMuted,
                fontSize = if (isCountdown) 18.sp else 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Every player spans one of the four cells.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(
                count = joinedPlayers.size,
                key = ItemKeyLambda({ _, player -> player.uid }, joinedPlayers),
                span = ItemSpanLambda({ _, _, _ -> GridItemSpan(1) }, joinedPlayers),
                contentType = ItemContentTypeLambda(joinedPlayers)
            ) { index ->
                ItemContentLambda(joinedPlayers, userUid)(this, index)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        // The host gets START QUIZ, which calls onStartQuiz straight from the tap rather than
        // through the countdown; guests get LEAVE, wired to the same onBackClick as the back
        // arrow.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LobbyButton("SHARE", GoldGradient, onShareClick)
            if (isHostOfRoom) {
                LobbyButton("START QUIZ", PrimaryGradient, onStartQuiz)
            } else {
                LobbyButton("LEAVE", SolidColor(CardBorder), onBackClick)
            }
        }
        if (isHostOfRoom) {
            Spacer(modifier = Modifier.height(10.dp))
            // LobbyButton needs a RowScope for its weight, so the lone DISBAND button sits in its
            // own Row and fills the full width.
            Row(modifier = Modifier.fillMaxWidth()) {
                LobbyButton("DISBAND ROOM", SolidColor(ErrorRed), onCancelRoom)
            }
        }
    }
}

/**
 * Each button takes weight(1f), so two buttons split the row equally after the 12dp gap.
 */
@Composable
private fun RowScope.LobbyButton(text: String, brush: Brush, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(brush)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    }
}
