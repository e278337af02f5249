/*
 * Moves a player into a room's waiting lobby and loads that room's questions. A host goes straight
 * to the lobby with no charge, join or question load. Any other player of a room with a positive
 * entry fee is checked against their wallet and then debited; either failure shows a toast and
 * returns early. After a successful debit the current user is reloaded. The lobby screen, question
 * index and score are set before the lobby join and question load run.
 */
package com.fenvimex.khelomitra

import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet

suspend fun joinRoomAndLoadQuestions(
    isHostOfSelectedRoom: Boolean,
    activeRoom: QuizRoom?,
    activity: MainActivity,
    currentScreen: MutableState<ScreenState>,
    selectedEntryFee: MutableState<Long>,
    currentUser: MutableState<UserProfile?>,
    selectedRoomId: MutableState<String>,
    currentQuestionIdx: MutableIntState,
    currentUserScore: MutableIntState,
    selectedRoomType: MutableState<String>,
    selectedRoomName: MutableState<String>,
    selectedCategory: MutableState<String>,
    selectedTotalQuestions: MutableIntState,
    activeQuestions: MutableState<List<Question>>
) {
    // A host returns here, so the question list is not reloaded on this path.
    if (isHostOfSelectedRoom) {
        currentScreen.value = ScreenState.WAITING_LOBBY
        return
    }

    // The loaded room's fee wins over the selection. For example, a room fee of 0 skips payment
    // even if the selected fee is 10.
    val fee = if (activeRoom != null) activeRoom.entryFee else selectedEntryFee.value
    if (fee > 0) {
        // When no wallet is available, a default wallet is passed so the eligibility check still
        // runs.
        val wallet = currentUser.value?.wallet ?: UserWallet()
        val (canJoin, joinMsg) = activity.userRepo.canJoinPaidRoom(wallet, fee)
        if (!canJoin) {
            Toast.makeText(activity, joinMsg, Toast.LENGTH_SHORT).show()
            return
        }

        val uid = currentUser.value?.uid ?: ""
        val debitOk = activity.userRepo.debitForPaidRoom(uid, selectedRoomId.value, fee)
        if (!debitOk) {
            Toast.makeText(activity, "Could not deduct entry fee. Please check coin balances.", Toast.LENGTH_SHORT).show()
            return
        }
        currentUser.value = activity.userRepo.getCurrentUser()
    }

    // The lobby is shown before the join and load finish, with the question index and score reset
    // to zero.
    currentScreen.value = ScreenState.WAITING_LOBBY
    currentQuestionIdx.intValue = 0
    currentUserScore.intValue = 0

    // A failed join or question load sends the user back to the room details to try again. The
    // entry charge is recorded once per user and room, so trying again is not charged twice.
    try {
        val user = currentUser.value
        if (user != null) {
            // The player's male flag comes from a case-insensitive match of the gender against
            // "Male".
            val joinedPlayer = PlayerInRoom(
                uid = user.uid,
                name = user.fullName.ifEmpty { "Jamie Rowan" },
                avatarUrl = user.avatarUrl,
                isMale = user.gender.equals("Male", ignoreCase = true),
                0,
                0L
            )
            // `check` throws when the repository returns false, so a rejected join reaches the
            // catch block like any thrown error. With no user loaded, the join is skipped but the
            // questions still load.
            check(
                activity.quizRoomRepo.joinRoomLobby(selectedRoomId.value, joinedPlayer)
            ) { "Could not join room ${selectedRoomId.value}" }
        }

        val rType = selectedRoomType.value
        val rName = selectedRoomName.value
        val rCat = selectedCategory.value
        // The room's question count is preferred, and the selected count is used only when no room
        // is loaded.
        val tQ = activeRoom?.totalQuestions ?: selectedTotalQuestions.intValue
        val qs = activity.quizRoomRepo.getQuestionsForRoom(rType, rName, rCat, tQ)
        // The list is replaced only after a successful load, so on failure the previous questions
        // remain.
        activeQuestions.value = qs
    } catch (e: Exception) {
        e.printStackTrace()
        currentScreen.value = ScreenState.ROOM_DETAILS
        Toast.makeText(activity, "Could not join the room. Please try again.", Toast.LENGTH_SHORT).show()
    }
}
