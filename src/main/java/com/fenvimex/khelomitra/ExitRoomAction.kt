/*
 * Handles leaving a room: it refunds the entry fee through the user repository, removes the user
 * from the room lobby, reloads the profile into shared state and shows the refunded amount.
 */
package com.fenvimex.khelomitra

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.UserProfile

internal class ExitRoomAction(
    private val activity: MainActivity,
    private val recRoom: QuizRoom,
    private val refundAmount: Long,
    private val currentUser: MutableState<UserProfile?>
) {
    suspend operator fun invoke() {
        activity.userRepo.refundEntryFee(currentUser.value?.uid ?: "", recRoom.roomId, refundAmount, true)
        activity.quizRoomRepo.leaveRoomLobby(recRoom.roomId, currentUser.value?.uid ?: "")
        // The profile is reloaded only after both repository calls finish, so the shown balance
        // includes the refund.
        currentUser.value = activity.userRepo.getCurrentUser()
        Toast.makeText(
            activity,
            "Exited room. $refundAmount coins refunded (10% deduction applied).",
            Toast.LENGTH_SHORT
        ).show()
    }
}
