package com.fenvimex.khelomitra.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun completeProfileSetup(
    checkUsernameAvailable: suspend (String) -> Boolean,
    cleanUsername: String,
    onProfileCompleted: (String, String, String?, String, String?, Int?) -> Unit,
    cleanName: String,
    cleanDob: String,
    isCheckingUsername: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    selectedGender: MutableState<String?>,
    selectedAvatarUrl: MutableState<String?>,
    selectedAvatarIndex: MutableIntState
) {
    isCheckingUsername.value = true
    // Drops any earlier error so it doesn't linger during the new check.
    errorMessage.value = null

    val isAvailable = checkUsernameAvailable(cleanUsername)
    // Cleared before branching, so the checking flag drops on both the taken and the available
    // path.
    isCheckingUsername.value = false

    if (!isAvailable) {
        errorMessage.value = "Username '$cleanUsername' is already taken. Please choose another."
        return
    }

    onProfileCompleted(
        cleanName,
        cleanUsername,
        selectedGender.value,
        cleanDob,
        selectedAvatarUrl.value,
        selectedAvatarIndex.intValue
    )
}
