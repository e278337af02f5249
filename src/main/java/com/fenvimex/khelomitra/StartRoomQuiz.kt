package com.fenvimex.khelomitra

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun MainActivity.startRoomQuiz(
    isHostOfSelectedRoom: Boolean,
    currentScreen: androidx.compose.runtime.MutableState<ScreenState>,
    selectedRoomId: androidx.compose.runtime.MutableState<String>,
    selectedEntryFee: androidx.compose.runtime.MutableState<Long>,
    currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
) {
    if (isHostOfSelectedRoom) {
        android.widget.Toast.makeText(this, "Quiz started! You will receive your host reward upon completion.", android.widget.Toast.LENGTH_LONG).show()
        currentScreen.value = ScreenState.HOME
    } else {
        quizRoomRepo.updateRoomStatus(selectedRoomId.value, "ACTIVE")
        
        // Record practice play quota if this was a practice quiz (free room)
        if (selectedEntryFee.value == 0L) {
            userRepo.checkAndIncrementPracticePlay(currentUser.value?.uid ?: "")
            currentUser.value = currentUser.value?.copy(
                dailyPractice = currentUser.value?.dailyPractice?.copy(
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
                    playsUsed = ((currentUser.value?.dailyPractice?.playsUsed ?: 0) + 1).coerceAtMost(2)
                ) ?: com.fenvimex.khelomitra.data.model.DailyPractice()
            )
        }
    }
}
