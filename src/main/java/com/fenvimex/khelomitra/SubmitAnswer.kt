package com.fenvimex.khelomitra

suspend fun MainActivity.submitAnswer(
    currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
    isCorrect: Boolean,
    responseTimeMs: Long,
    selectedRoomId: androidx.compose.runtime.MutableState<String>,
) {
    val user = currentUser.value ?: return
    val uid = user.uid ?: return
    quizRoomRepo.submitPlayerAnswer(selectedRoomId.value, uid, isCorrect, responseTimeMs)
}
