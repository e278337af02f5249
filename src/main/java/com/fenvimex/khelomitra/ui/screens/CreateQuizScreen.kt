/*
 * Collects the settings for a new paid quiz room and hands them to onCreateRoom in one call. The
 * form values live in remembered state inside the composable. Each recomposition recomputes the
 * minimum fee from the chosen player count and checks the typed fee against it. That one flag,
 * feeOk, drives the field's error look, the hint colour and whether CREATE ROOM is enabled. The
 * form scrolls in a weighted column, while the create button and the bottom bar stay fixed below
 * it; the balances and the creation fee are only displayed.
 */
package com.fenvimex.khelomitra.ui.screens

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.ui.components.AppBackButton
import com.fenvimex.khelomitra.ui.components.BottomNavBar
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.PrimaryPurple
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * Host a paid room. The entry fee may not go below QuizRoom.getMinEntryFeeForCapacity for the
 * chosen player count: below it CREATE ROOM is disabled. Each question set is 5 questions.
 */
@Composable
fun CreateQuizScreen(
    coinBalance: Long,
    purchasedCoins: Long,
    onCreateRoom: (title: String, entryFee: Long, players: Int, sets: Int, timeSec: Int, isPrivate: Boolean, password: String) -> Unit,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onWalletClick: () -> Unit,
    onProfileClick: () -> Unit
) {
    // Form state is remembered, so it survives recomposition but starts over when the screen
    // leaves the composition.
    var title by remember { mutableStateOf("") }
    var entryFeeText by remember { mutableStateOf("") }
    // The defaults of 10 players, 1 set and 15 s each match a chip in their ChoiceRow, so every
    // row starts with one chip selected.
    var players by remember { mutableIntStateOf(10) }
    var sets by remember { mutableIntStateOf(1) }
    var timeSec by remember { mutableIntStateOf(15) }
    var isPrivate by remember { mutableStateOf(false) }
    // The password is kept even while the room is public; the create call then sends an empty
    // password instead.
    var password by remember { mutableStateOf("") }

    // This is read on every recomposition, so picking another player count moves the minimum at
    // once and can flip feeOk for a fee already typed.
    val minFee = QuizRoom.getMinEntryFeeForCapacity(players)
    // toLongOrNull returns null when the field is empty or when the digits overflow Long, for
    // example twenty nines; both cases leave feeOk false.
    val entryFee = entryFeeText.toLongOrNull()
    // For example, if minFee were 50, typing 40 gives false and 50 gives true, because an equal
    // value passes.
    val feeOk = entryFee != null && entryFee >= minFee

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        // The header holds the back button, the title and an empty 40 dp box. Under SpaceBetween
        // the box fills the right end, so the title sits between two end items.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            AppBackButton(onClick = onBackClick)
            Text("Create Quiz Room", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Box(modifier = Modifier.size(40.dp))
        }
        // Only the form scrolls; CREATE ROOM and the bottom bar stay in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            Text("Balance: $coinBalance coins  •  Purchased: $purchasedCoins", color = GoldPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // ROOM_CREATION_FEE is only shown here; this screen neither subtracts it nor compares
            // it with purchasedCoins.
            Text("Creation fee: ${QuizRoom.ROOM_CREATION_FEE} purchased coins", color = TextSecondary, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(14.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(CardBackground)
                    .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
                    .padding(16.dp)
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Room Title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("roomTitle")
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Non-digits are dropped on every change, so pasting 1,000 gives 1000. The error
                // flag stays off while the field is empty, so an untouched form is not shown in
                // red.
                OutlinedTextField(
                    value = entryFeeText,
                    onValueChange = { entryFeeText = it.filter(Char::isDigit) },
                    label = { Text("Entry Fee (coins)") },
                    singleLine = true,
                    isError = entryFeeText.isNotEmpty() && !feeOk,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().testTag("entryFee")
                )
                // The hint uses the same condition as the field's isError, so it turns red exactly
                // when the field does.
                Text(
                    "Minimum entry fee: $minFee coins",
                    color = if (entryFeeText.isNotEmpty() && !feeOk) ErrorRed else TextMuted,
                    fontSize = 12.sp
                )

                // Each ChoiceRow reports a tapped value back into this screen's state; the row
                // itself keeps no selection.
                ChoiceRow("Players", listOf(10, 20, 50), players, { "$it" }) { players = it }
                // The text lambda only changes the wording: 1 reads 1 Set and 2 reads 2 Sets.
                ChoiceRow("Question Sets (5 questions each)", listOf(1, 2, 3), sets, { if (it == 1) "1 Set" else "$it Sets" }) { sets = it }
                ChoiceRow("Time per Question", listOf(10, 15, 20), timeSec, { "${it}s" }) { timeSec = it }

                Spacer(modifier = Modifier.height(10.dp))
                // toggleable on the whole row makes the label and the switch one tap target with
                // switch semantics.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(value = isPrivate, onValueChange = { isPrivate = it }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Private Room", color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // onCheckedChange = null gives the Switch no click handling of its own. Taps
                    // reach the row's toggleable, so isPrivate changes in one place only.
                    Switch(checked = isPrivate, onCheckedChange = null)
                }
                // The password field leaves the composition when Private is off, but password
                // keeps its text, so switching back on shows it again.
                if (isPrivate) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Room Password") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("roomPassword")
                    )
                }
            }
        }

        // The button stays fixed below the scrolling form. When feeOk is false, the gradient
        // becomes a flat CardBorder fill and clickable is disabled, so taps do nothing.
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 10.dp)
                .fillMaxWidth()
                .height(54.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (feeOk) PrimaryGradient else SolidColor(CardBorder))
                .clickable(enabled = feeOk) {
                    // This runs only when feeOk is true, which means entryFee is non-null, so the
                    // elvis never supplies minFee here. The title is trimmed, and the password is
                    // forced empty for a public room.
                    onCreateRoom(title.trim(), entryFee ?: minFee, players, sets, timeSec, isPrivate, if (isPrivate) password else "")
                },
            contentAlignment = Alignment.Center
        ) {
            Text("CREATE ROOM", color = if (feeOk) TextPrimary else TextMuted, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        }

        // No onCreateQuizClick is passed, so the Create item shows only because it is the selected
        // one, and tapping it does nothing.
        BottomNavBar(
            selected = "Create",
            onHomeClick = onHomeClick,
            onWalletClick = onWalletClick,
            onProfileClick = onProfileClick
        )
    }
}

/** A labelled row of chips; exactly one value is selected. */
@Composable
private fun ChoiceRow(label: String, values: List<Int>, selected: Int, text: (Int) -> String, onSelect: (Int) -> Unit) {
    // The spacer and the label are emitted into the caller's column ahead of the chips, so each
    // ChoiceRow brings its own 12 dp gap above it.
    Spacer(modifier = Modifier.height(12.dp))
    Text(label, color = TextMuted, fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected by equality with selected, so a value missing from values would leave
        // no chip highlighted. Exactly one chip is selected only while callers pass a listed
        // value.
        values.forEach { v ->
            FilterChip(
                selected = v == selected,
                onClick = { onSelect(v) },
                label = { Text(text(v)) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color.Transparent,
                    selectedContainerColor = PrimaryPurple,
                    selectedLabelColor = TextPrimary,
                    labelColor = TextMuted
                )
            )
        }
    }
}
