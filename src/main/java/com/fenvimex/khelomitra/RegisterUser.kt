package com.fenvimex.khelomitra

suspend fun MainActivity.registerUser(
    mobileNumber: androidx.compose.runtime.MutableState<String>,
    currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
    currentScreen: androidx.compose.runtime.MutableState<ScreenState>,
) {
    val fetchedUser = userRepo.registerOrGetUser(mobileNumber.value)
    currentUser.value = fetchedUser
    if (fetchedUser.isProfileCompleted && fetchedUser.fullName.isNotBlank()) {
        currentScreen.value = ScreenState.HOME
    } else {
        currentScreen.value = ScreenState.PROFILE_SETUP
    }
}
