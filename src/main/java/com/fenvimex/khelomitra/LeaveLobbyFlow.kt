package com.fenvimex.khelomitra

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.UserProfile

suspend fun leaveLobbyFlow(
    isHostOfSelectedRoom: Boolean,
    activeRoom: QuizRoom?,
    activity: MainActivity,
    selectedEntryFee: MutableState<Long>,
    currentUser: MutableState<UserProfile?>,
    selectedRoomId: MutableState<String>,
    currentScreen: MutableState<ScreenState>
){
                // Hosts only go home here; no refund or lobby leave is made for them.
                if (isHostOfSelectedRoom) {
                    currentScreen.value = ScreenState.HOME
                } else {
                    // The loaded room's fee wins; the selected fee is used only when the room is
                    // null.
                    val fee = activeRoom?.entryFee ?: selectedEntryFee.value
                    if (fee > 0) {
                        // Integer division rounds the 10% fee down: a fee of 25 keeps 2 and
                        // refunds 23.
                        val cancellationFee = (fee * 10) / 100
                        val refundAmount = maxOf(0L, fee - cancellationFee)
                        activity.userRepo.refundEntryFee(
                            uid = currentUser.value?.uid ?: "",
                            roomId = selectedRoomId.value,
                            refundAmount = refundAmount,
                            isVoluntaryLeave = true
                        )
                        // Reload the profile so the refunded balance is shown before the toast.
                        currentUser.value = activity.userRepo.getCurrentUser()
                        Toast.makeText(activity, "Left lobby. $refundAmount entry coins refunded (10% cancellation fee applied).", Toast.LENGTH_SHORT).show()
                    }
                    activity.quizRoomRepo.leaveRoomLobby(
                        roomId = selectedRoomId.value,
                        uid = currentUser.value?.uid ?: ""
                    )
                    currentScreen.value = ScreenState.HOME
                }
}
