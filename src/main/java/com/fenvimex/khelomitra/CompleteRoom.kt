package com.fenvimex.khelomitra

suspend fun MainActivity.completeRoom(
    selectedRoomId: androidx.compose.runtime.MutableState<String>,
    calculatedWinners: androidx.compose.runtime.MutableState<List<com.fenvimex.khelomitra.data.model.RoomWinner>>,
) {
    quizRoomRepo.completeRoom(selectedRoomId.value, calculatedWinners.value, userRepo)
}
