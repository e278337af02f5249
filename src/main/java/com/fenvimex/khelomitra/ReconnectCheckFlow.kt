package com.fenvimex.khelomitra

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.UserProfile

suspend fun reconnectCheckFlow(
    dismissedReconnectRooms: SnapshotStateList<String>,
    activity: MainActivity,
    currentUser: MutableState<UserProfile?>,
    currentScreen: MutableState<ScreenState>,
    showReconnectDialog: MutableState<Boolean>,
    liveRooms: State<List<QuizRoom>>,
    reconnectCandidateRoom: MutableState<QuizRoom?>
) {
            // On the home screen, offer to reconnect to the first live paid room (not hosted by the user
            // and not dismissed) that the user is still a member of.
            val uid = currentUser.value?.uid
            // Skipping while the dialog is open stops the check from replacing the room being
            // shown.
            if (!uid.isNullOrEmpty() && currentScreen.value == ScreenState.HOME && !showReconnectDialog.value) {
                for (r in liveRooms.value) {
                    if (r.status in listOf("WAITING", "COUNTDOWN", "ACTIVE", "IN_PROGRESS") &&
                        r.entryFee > 0 &&
                        r.hostUid != uid &&
                        !dismissedReconnectRooms.contains(r.roomId)
                    ) {
                        // Membership is checked for one room at a time, only after the cheaper
                        // local filters pass.
                        val isJoined = activity.quizRoomRepo.checkUserInRoom(r.roomId, uid)
                        if (isJoined) {
                            reconnectCandidateRoom.value = r
                            showReconnectDialog.value = true
                            // Stop at the first match so only one room is offered per check.
                            return
                        }
                    }
                }
            }
}
