/*
 * Lays out a room's settings before the user joins, from plain values the caller passes in rather
 * than a room object. A fixed header sits above a scrolling card of label and value rows, with two
 * full-width buttons below it. The SHARE and join buttons only forward to the caller's callbacks.
 * Practice rooms show the fee as FREE and drop the winners row, and the join label depends on
 * isHostOfRoom.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.ui.components.AppBackButton
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.GoldGradient
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary

/**
 * Room details before joining. The password of a private room is shown to its host only; the
 * host's join button reads ENTER LOBBY.
 */
@Composable
fun RoomDetailsScreen(
    roomId: String,
    roomTitle: String,
    category: String,
    entryFee: Long,
    maxPlayers: Int,
    currentPlayers: Int,
    isPractice: Boolean,
    isHostOfRoom: Boolean,
    hostName: String,
    isPrivate: Boolean,
    privatePassword: String,
    totalQuestions: Int,
    timePerQuestion: Int,
    onBackClick: () -> Unit,
    onShareClick: () -> Unit,
    onJoinRoom: () -> Unit
) {
    // The outer column fills the screen, and its weighted inner column takes the height left over
    // after the header and buttons, which also gives verticalScroll the bounded height it needs.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // SpaceBetween, with an empty 40dp box on the right to balance the back button on the
        // left, keeps the title centred.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            AppBackButton(onClick = onBackClick)
            Text("Room Details", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Box(modifier = Modifier.size(40.dp))
        }
        Spacer(modifier = Modifier.height(12.dp))

        // Only the details scroll; the buttons below stay in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.trophy_gold_3d),
                contentDescription = "Gold Trophy",
                modifier = Modifier.size(84.dp)
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Private rooms get a lock emoji before the title, e.g. "🔒 Trivia".
            Text(
                text = if (isPrivate) "🔒 $roomTitle" else roomTitle,
                color = TextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(modifier = Modifier.height(16.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(CardBackground)
                    .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                DetailRow("Room Code", roomId)
                DetailRow("Category", category)
                DetailRow("Host", hostName)
                // Practice wins over the fee, so a practice room with entryFee 20 still reads
                // FREE; a paid room reads "20 coins".
                DetailRow("Entry Fee", if (isPractice) "FREE" else "$entryFee coins")
                // The counts are shown as passed, e.g. "3 / 10"; nothing here checks whether the
                // room is full.
                DetailRow("Players", "$currentPlayers / $maxPlayers")
                DetailRow("Questions", "$totalQuestions")
                DetailRow("Time per Question", "$timePerQuestion s")
                // Prize info appears only for paid rooms: the winner count comes from QuizRoom for
                // this capacity and is shown as "count × WINNER_REWARD_COINS coins".
                if (!isPractice) {
                    DetailRow(
                        "Winners",
                        "${QuizRoom.getWinnerCountForCapacity(maxPlayers)} × ${QuizRoom.WINNER_REWARD_COINS} coins"
                    )
                }
                if (isPrivate && isHostOfRoom) {
                    DetailRow("Password", privatePassword)
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        DetailsButton("SHARE", GoldGradient, onShareClick)
        Spacer(modifier = Modifier.height(12.dp))
        // Host and guests share onJoinRoom and only the label differs, so the caller decides what
        // entering means for each.
        DetailsButton(if (isHostOfRoom) "ENTER LOBBY" else "JOIN ROOM", PrimaryGradient, onJoinRoom)
    }
}

/**
 * The label sits on the left in muted text and the value on the right in gold; the 12dp spacer
 * keeps a gap between them when both are long.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextMuted, fontSize = 13.sp)
        Spacer(modifier = Modifier.width(12.dp))
        Text(value, color = GoldPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The clip comes before the background and clickable, so the gradient and the touch ripple follow
 * the 16dp rounded shape; the whole 54dp box is the touch target.
 */
@Composable
private fun DetailsButton(text: String, brush: Brush, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    }
}
