package com.fenvimex.khelomitra

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenvimex.khelomitra.data.model.UserProfile

suspend fun disbandRoomFlow(
    activity: MainActivity,
    selectedRoomId: MutableState<String>,
    currentUser: MutableState<UserProfile?>,
    currentScreen: MutableState<ScreenState>
) {
    activity.quizRoomRepo.disbandRoom(
        roomId = selectedRoomId.value,
        userRepo = activity.userRepo,
        reason = "HOST_DISBANDED"
    )
    // Reload the profile after disbanding so the new coin balance is shown.
    currentUser.value = activity.userRepo.getCurrentUser()
    Toast.makeText(activity, "Room disbanded. 5 Creation Coins and all player fees refunded.", Toast.LENGTH_LONG).show()
    currentScreen.value = ScreenState.HOME
}
