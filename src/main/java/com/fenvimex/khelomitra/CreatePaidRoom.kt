/*
 * Creates a paid quiz room for the current user and opens its details screen. It charges the
 * room-creation fee through the user repository first, then reloads the user so the wallet
 * reflects the charge. Only after that does it create the room, copy the room's settings into the
 * shared selection state and switch the screen.
 */
package com.fenvimex.khelomitra

import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenvimex.khelomitra.data.model.UserProfile

suspend fun createPaidRoom(
    activity: MainActivity,
    entryFee: Long,
    maxPlayers: Int,
    totalQuestions: Int,
    timePerQ: Int,
    title: String,
    isPrivate: Boolean,
    password: String,
    currentUser: MutableState<UserProfile?>,
    selectedRoomId: MutableState<String>,
    selectedRoomType: MutableState<String>,
    selectedRoomName: MutableState<String>,
    selectedCategory: MutableState<String>,
    selectedEntryFee: MutableState<Long>,
    selectedTotalQuestions: MutableIntState,
    selectedTimePerQuestion: MutableIntState,
    currentScreen: MutableState<ScreenState>
) {
    val uid = currentUser.value?.uid ?: ""
    // The fixed fallback name is used both when no profile is loaded and when the profile's full
    // name is empty.
    val hostName = currentUser.value?.fullName?.ifEmpty { "Jamie Rowan" } ?: "Jamie Rowan"

    // The reference id adds the current time in milliseconds to a prefix, so each call sends a
    // different id. On failure the returned message is shown and no room is created.
    val (debitOk, debitMsg) = activity.userRepo.debitRoomCreationFee(uid, "CREATE_ROOM_${System.currentTimeMillis()}")
    if (!debitOk) {
        Toast.makeText(activity, debitMsg, Toast.LENGTH_LONG).show()
        return
    }
    // The user is reloaded after the charge so that the wallet held in state matches the stored
    // balance.
    currentUser.value = activity.userRepo.getCurrentUser()

    val roomId = activity.quizRoomRepo.createPaidRoom(
        hostUid = uid,
        hostName = hostName,
        entryFee = entryFee,
        maxPlayers = maxPlayers,
        totalQuestions = totalQuestions,
        timePerQuestion = timePerQ,
        customTitle = title,
        isPrivate = isPrivate,
        password = password
    )

    selectedRoomId.value = roomId
    selectedRoomType.value = "PAID"
    // A blank or whitespace-only title is stored under a default room name.
    selectedRoomName.value = title.ifBlank { "Quiz Arena" }
    selectedCategory.value = "General"
    selectedEntryFee.value = entryFee
    selectedTotalQuestions.intValue = totalQuestions
    selectedTimePerQuestion.intValue = timePerQ

    Toast.makeText(activity, "Room Created! 5 Purchased Coins reserved.", Toast.LENGTH_SHORT).show()
    // The screen changes last, after every selected value has been set for the new room.
    currentScreen.value = ScreenState.ROOM_DETAILS
}
