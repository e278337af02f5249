/*
 * Builds the home screen from data the caller supplies and routes each user action back through
 * callbacks. A fixed header shows the avatar, name, coin chip and free plays. Below it, one
 * scrolling column holds the banner, a join-with-code button, the live rooms and the recent
 * winners, and the bottom bar closes the column. Two dialogs outside the column are driven by
 * local state: showJoinDialog for entering a code, and lockedRoom for the password of a private
 * room. Both dialogs end in onJoinWithCode, while public rooms and the host's own private rooms go
 * straight to onPlayRoom.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.ui.components.AvatarImage
import com.fenvimex.khelomitra.ui.components.CoinChip
import com.fenvimex.khelomitra.ui.components.BottomNavBar
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.GoldGradient
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.SuccessGreen
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * userUid is only compared with each room's hostUid to decide whether a private room asks for a
 * password. freePlaysLeft and coinBalance are only displayed.
 */
@Composable
fun HomeScreen(
    name: String,
    avatarUrl: String,
    gender: String,
    coinBalance: Long,
    freePlaysLeft: Int,
    userUid: String,
    availableRooms: List<QuizRoom>,
    completedRooms: List<QuizRoom>,
    onPlayRoom: (roomName: String, roomId: String, category: String, roomType: String, entryFee: Long) -> Unit,
    onJoinWithCode: (roomCode: String, password: String) -> Unit,
    onWalletClick: () -> Unit,
    onCreateQuizClick: () -> Unit,
    onProfileClick: () -> Unit
) {
    // Dialog state is remembered locally, so it is lost when the screen leaves the composition.
    var showJoinDialog by remember { mutableStateOf(false) }
    var joinCode by remember { mutableStateOf("") }
    var joinPassword by remember { mutableStateOf("") }
    // The private room whose password is being asked for; null hides that dialog.
    var lockedRoom by remember { mutableStateOf<QuizRoom?>(null) }
    // This is kept apart from joinPassword, so typing in one dialog never fills the other.
    var lockedPassword by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        // Greeting and coin balance stay in view; the rest scrolls.
        Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the avatar runs onProfileClick, the same action as the Profile nav item.
                AvatarImage(
                    avatarUrl = avatarUrl,
                    gender = gender,
                    size = 44.dp,
                    modifier = Modifier.clickable { onProfileClick() },
                    showBorder = true
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the name the width the coin chip leaves, and maxLines = 1 keeps
                // a long name to one line so the chip stays in the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Welcome back,", color = TextMuted, fontSize = 12.sp)
                    Text(name, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1)
                }
                CoinChip(coinBalance, onWalletClick)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text("Free plays left today: $freePlaysLeft", color = SuccessGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) limits the scroll area to the height between the header and the bottom bar,
        // which keeps the bar in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            // The banner's content is a shared lambda from HomeScreenFixedParts, so the same
            // instance is passed on every recomposition.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = CardBackground),
                content = HomeScreenFixedParts.bannerContent
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Code and password are cleared before the dialog opens, so a new dialog never shows
            // what was typed the last time.
            HomeLabelButton("JOIN WITH CODE", GoldGradient, Modifier.fillMaxWidth()) {
                joinCode = ""
                joinPassword = ""
                showJoinDialog = true
            }
            Spacer(modifier = Modifier.height(20.dp))

            Text("Live Rooms", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(10.dp))
            if (availableRooms.isEmpty()) {
                Text("No live rooms right now", color = TextMuted, fontSize = 13.sp)
            }
            // Rooms are composed with forEach inside the scroll column, not lazily, so a card is
            // built for every room even when it is off screen.
            availableRooms.forEach { room ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .border(1.dp, CardBorder, RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = CardBackground)
                ) {
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = if (room.isPrivate) "🔒 ${room.title}" else room.title,
                                color = TextPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(room.category, color = TextSecondary, fontSize = 12.sp)
                            // An entry fee of 0 or less shows FREE; for example, 25 shows 🪙 25.
                            // The player count reads joined/max, like 3/10.
                            Text(
                                text = "${if (room.entryFee > 0) "🪙 ${room.entryFee}" else "FREE"}  •  👥 ${room.joinedPlayersCount}/${room.maxPlayers}",
                                color = GoldPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // A private room asks for its password first, except from its own host.
                        if (room.isPrivate && room.hostUid != userUid) {
                            // The password is cleared before lockedRoom is set, so the dialog
                            // opens with an empty field. Nothing is joined until that dialog is
                            // confirmed.
                            HomeButton(PrimaryGradient, onClick = {
                                lockedPassword = ""
                                lockedRoom = room
                            }, content = HomeScreenFixedParts.joinLabel)
                        } else {
                            // Public rooms and the host's own private rooms skip the password step
                            // and pass title, id, category, type and fee straight to onPlayRoom.
                            HomeLabelButton("PLAY", PrimaryGradient) {
                                onPlayRoom(room.title, room.roomId, room.category, room.roomType, room.entryFee)
                            }
                        }
                    }
                }
            }

            // The whole Recent Winners section, heading included, is left out when there are no
            // completed rooms.
            if (completedRooms.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text("Recent Winners", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.height(10.dp))
                completedRooms.forEach { room ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.trophy_gold_3d), contentDescription = null, modifier = Modifier.size(24.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        // A blank winner name shows a dash, so the line still reads "— won"
                        // followed by the title.
                        Text(room.winnerName.ifBlank { "—" }, color = GoldPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(" won ${room.title}", color = TextSecondary, fontSize = 13.sp, maxLines = 1)
                    }
                }
            }
        }

        // No onHomeClick is passed, so Home shows only as the selected item, and tapping it does
        // nothing.
        BottomNavBar(
            selected = "Home",
            onCreateQuizClick = onCreateQuizClick,
            onWalletClick = onWalletClick,
            onProfileClick = onProfileClick
        )
    }

    // The dialog is drawn after the column, so it overlays the screen. Dismissing it or tapping
    // CANCEL only closes it; the typed text stays until the JOIN WITH CODE button clears it.
    if (showJoinDialog) {
        // Confirm closes the dialog before calling onJoinWithCode. The code is trimmed but the
        // password is passed exactly as typed, and an empty code is passed on as well.
        AlertDialog(
            onDismissRequest = { showJoinDialog = false },
            confirmButton = {
                HomeButton(PrimaryGradient, onClick = {
                    showJoinDialog = false
                    onJoinWithCode(joinCode.trim(), joinPassword)
                }, content = HomeScreenFixedParts.joinRoomLabel)
            },
            dismissButton = {
                TextButton(onClick = { showJoinDialog = false }, content = HomeScreenFixedParts.cancelJoinLabel)
            },
            title = HomeScreenFixedParts.joinWithCodeTitle,
            text = {
                Column {
                    OutlinedTextField(
                        value = joinCode,
                        onValueChange = { joinCode = it },
                        label = HomeScreenFixedParts.roomCodeHint,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("roomCode")
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = joinPassword,
                        onValueChange = { joinPassword = it },
                        label = HomeScreenFixedParts.optionalPasswordHint,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("roomPassword")
                    )
                }
            },
            containerColor = CardBackground
        )
    }

    // The room is copied to a local val because lockedRoom is a delegated var and cannot be smart
    // cast. The confirm lambda also keeps this room after it sets lockedRoom back to null.
    val room = lockedRoom
    if (room != null) {
        // Confirm joins by the room's own id rather than a typed code, with the password as typed.
        // Dismissing or tapping CANCEL clears lockedRoom, which removes the dialog.
        AlertDialog(
            onDismissRequest = { lockedRoom = null },
            confirmButton = {
                HomeButton(PrimaryGradient, onClick = {
                    lockedRoom = null
                    onJoinWithCode(room.roomId, lockedPassword)
                }, content = HomeScreenFixedParts.unlockAndJoinLabel)
            },
            dismissButton = {
                TextButton(onClick = { lockedRoom = null }, content = HomeScreenFixedParts.cancelUnlockLabel)
            },
            title = HomeScreenFixedParts.privateRoomPasswordTitle,
            text = {
                OutlinedTextField(
                    value = lockedPassword,
                    onValueChange = { lockedPassword = it },
                    label = HomeScreenFixedParts.roomPasswordHint,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("roomPassword")
                )
            },
            containerColor = CardBackground
        )
    }
}

/** Gradient button around a given label slot. */
@Composable
private fun HomeButton(
    brush: Brush,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // Modifier order matters here. Clip before background rounds the gradient, clickable after
    // clip keeps the ripple inside the corners, and padding after clickable makes the padded area
    // part of the tap target.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(brush)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/** Gradient button with a text label; the label lambda captures [text]. */
@Composable
private fun HomeLabelButton(text: String, brush: Brush, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Every text button on this screen gets the same label style: 13 sp, black weight, on one
    // line.
    HomeButton(brush, modifier, onClick) {
        Text(text, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}
