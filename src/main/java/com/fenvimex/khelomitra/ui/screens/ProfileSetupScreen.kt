/*
 * Builds a profile form whose fields are seeded once from the initial values. They are held in
 * local state until SAVE & CONTINUE hands them all to onSaveAndContinue. The avatar is tracked as
 * a pair: avatarIndex into the current gender's grid list, and avatarUrl. Picking a tile sets
 * both, switching gender remaps the URL by index, and an uploaded image sets the URL and parks the
 * index at -1. The preview at the top reads the same avatarUrl and gender, so it follows every
 * change at once.
 */
package com.fenvimex.khelomitra.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import com.fenvimex.khelomitra.data.model.AvatarAssets
import com.fenvimex.khelomitra.ui.components.AppBackButton
import com.fenvimex.khelomitra.ui.components.AvatarImage
import com.fenvimex.khelomitra.ui.components.AvatarPickerGrid
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.PrimaryPurple
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary

/**
 * Profile setup and edit. The back button shows only when onBackClick is given (editing a
 * completed profile). An uploaded photo replaces the grid choice, so no grid tile stays selected.
 */
@Composable
fun ProfileSetupScreen(
    initialFullName: String,
    initialUsername: String,
    initialGender: String,
    initialDob: String,
    initialAvatarResId: Int,
    initialAvatarUrl: String,
    onPickImage: suspend (Uri) -> String,
    onBackClick: (() -> Unit)?,
    onSaveAndContinue: (name: String, username: String, gender: String, dob: String, avatarUrl: String, avatarResId: Int) -> Unit
) {
    // remember has no keys, so later changes to the initial values are ignored once the screen is
    // shown. Unlike rememberSaveable, these edits are not kept if the activity is recreated.
    var fullName by remember { mutableStateOf(initialFullName) }
    var username by remember { mutableStateOf(initialUsername) }
    var gender by remember { mutableStateOf(initialGender) }
    var dob by remember { mutableStateOf(initialDob) }
    // initialAvatarResId is used directly as the grid index, and -1 marks an uploaded photo.
    var avatarIndex by remember { mutableIntStateOf(initialAvatarResId) }
    var avatarUrl by remember { mutableStateOf(initialAvatarUrl) }
    val scope = rememberCoroutineScope()

    // GetContent returns null when the user backs out of the picker, and then nothing changes.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The scope belongs to this composition, so leaving the screen while onPickImage is
            // still running cancels it and neither value is set. Index -1 also matters later:
            // getOrNull(-1) returns null, so the uploaded URL survives a gender switch.
            scope.launch {
                avatarUrl = onPickImage(uri)
                avatarIndex = -1
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (onBackClick != null) {
                AppBackButton(onClick = onBackClick)
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text("Set Up Your Profile", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Only the form scrolls; the save button below stays in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The preview is passed both avatarUrl and gender, so it redraws on a tile pick, an
            // upload or a chip tap.
            AvatarImage(avatarUrl = avatarUrl, gender = gender, size = 96.dp, showBorder = true)
            Spacer(modifier = Modifier.height(20.dp))

            // The card's clip, background and border share one 16 dp shape, so the fill and the
            // outline line up.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(CardBackground)
                    .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
                    .padding(16.dp)
            ) {
                OutlinedTextField(
                    value = fullName,
                    onValueChange = { fullName = it },
                    label = { Text("Full Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("fullName")
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("username")
                )
                Spacer(modifier = Modifier.height(14.dp))

                Text("Gender", color = TextMuted, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A chip is selected by exact string match, so an initialGender other than
                    // "Male" or "Female" leaves both chips unselected until one is tapped. With
                    // index 3 and a new list of only three entries, getOrNull returns null: the
                    // old URL is kept and the index stays 3.
                    listOf("Male", "Female").forEach { g ->
                        FilterChip(
                            selected = gender == g,
                            onClick = {
                                gender = g
                                // Grid indices belong to one gender's list, so the chosen tile
                                // is looked up again in the new list.
                                AvatarAssets.allAvatarsForGender(g).getOrNull(avatarIndex)?.let { avatarUrl = it }
                            },
                            label = { Text(g) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = PrimaryPurple,
                                selectedLabelColor = TextPrimary,
                                labelColor = TextMuted
                            )
                        )
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))

                // dob is free text. The label only suggests the format, nothing checks it, and the
                // save step only trims it.
                OutlinedTextField(
                    value = dob,
                    onValueChange = { dob = it },
                    label = { Text("Date of Birth (YYYY-MM-DD)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("dob")
                )
                Spacer(modifier = Modifier.height(16.dp))

                // The grid reports both the index and the URL, which keeps the pair in step. The
                // upload tile only launches the picker, limited to image MIME types, and the
                // result arrives through pickImage above.
                AvatarPickerGrid(
                    gender = gender,
                    selectedIndex = avatarIndex,
                    onAvatarSelected = { index, url ->
                        avatarIndex = index
                        avatarUrl = url
                    },
                    onUploadPhoto = { pickImage.launch("image/*") }
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Nothing is validated here. The button is always active, empty fields are passed on, and
        // avatarIndex goes out as -1 after an upload.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(PrimaryGradient)
                .clickable {
                    // Name, username and date are trimmed. gender and avatarUrl pass through as
                    // held, so gender is whichever chip was last tapped, or the initial value if
                    // none was.
                    onSaveAndContinue(fullName.trim(), username.trim(), gender, dob.trim(), avatarUrl, avatarIndex)
                },
            contentAlignment = Alignment.Center
        ) {
            Text("SAVE & CONTINUE", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        }
    }
}
