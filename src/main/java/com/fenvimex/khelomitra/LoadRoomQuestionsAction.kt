/*
 * Fetches the room's questions using its type, title, category and question count, and stores them
 * in shared state. It then opens the question screen or the waiting lobby, depending on the room's
 * status.
 */
package com.fenvimex.khelomitra

import androidx.compose.runtime.MutableState

import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom

internal class LoadRoomQuestionsAction(
    private val activity: MainActivity,
    private val recRoom: QuizRoom,
    private val activeQuestions: MutableState<List<Question>>,
    private val currentScreen: MutableState<ScreenState>
) {
    suspend operator fun invoke() {
        val qList = activity.quizRoomRepo.getQuestionsForRoom(
            recRoom.roomType,
            recRoom.title,
            recRoom.category,
            recRoom.totalQuestions
        )
        activeQuestions.value = qList
        // Every other status, including an unknown one, goes to the waiting lobby.
        val isActive = listOf("ACTIVE", "IN_PROGRESS").contains(recRoom.status)
        if (isActive) currentScreen.value = ScreenState.QUESTION
        else currentScreen.value = ScreenState.WAITING_LOBBY
    }
}
