/*
 * Looks up a room by the entered code and checks its password. If both pass, it copies the room's
 * settings into the shared selection states and opens the room details screen. Any failure shows a
 * toast and returns before any state is changed.
 */
package com.fenvimex.khelomitra

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.widget.Toast

import com.fenvimex.khelomitra.data.model.UserProfile

internal class JoinRoomAction(
    private val activity: MainActivity,
    private val roomCode: String,
    private val passwordAttempt: String,
    private val currentUser: MutableState<UserProfile?>,
    private val selectedRoomId: MutableState<String>,
    private val selectedRoomType: MutableState<String>,
    private val selectedRoomName: MutableState<String>,
    private val selectedCategory: MutableState<String>,
    private val selectedEntryFee: MutableState<Long>,
    private val selectedTotalQuestions: MutableIntState,
    private val selectedTimePerQuestion: MutableIntState,
    private val currentScreen: MutableState<ScreenState>
) {
    suspend operator fun invoke() {
        val targetRoom = activity.quizRoomRepo.getRoomById(roomCode)
        if (targetRoom == null) {
            Toast.makeText(activity, "Room not found with code: $roomCode", Toast.LENGTH_LONG).show()
            return
        }

        // The host of a private room skips the password check
        val isHost = targetRoom.hostUid == currentUser.value?.uid && !currentUser.value?.uid.isNullOrBlank()

        // The non-blank uid guard above stops a signed-out user from counting as host of a room
        // whose hostUid is blank. For public rooms passwordAttempt is never read.
        if (targetRoom.isPrivate && !isHost) {
            // Both sides are trimmed, so " abc " matches "abc", but letter case must still match
            // exactly.
            if (passwordAttempt.trim() != targetRoom.password.trim()) {
                Toast.makeText(activity, "Incorrect password for private room.", Toast.LENGTH_SHORT).show()
                return
            }
        }

        selectedRoomId.value = targetRoom.roomId
        selectedRoomType.value = targetRoom.roomType
        selectedRoomName.value = targetRoom.title
        selectedCategory.value = targetRoom.category
        selectedEntryFee.value = targetRoom.entryFee
        selectedTotalQuestions.intValue = targetRoom.totalQuestions
        selectedTimePerQuestion.intValue = targetRoom.timePerQuestion
        // The screen changes only after every selection field is filled, so it never switches with
        // a half-copied room.
        currentScreen.value = ScreenState.ROOM_DETAILS
    }
}
