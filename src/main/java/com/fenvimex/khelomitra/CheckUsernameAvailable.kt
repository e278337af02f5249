package com.fenvimex.khelomitra

import androidx.compose.runtime.MutableState
import com.fenvimex.khelomitra.data.model.UserProfile

/**
 * The uid is null when no profile is loaded; it is passed with the name to the repository.
 */
suspend fun MainActivity.checkUsernameAvailable(usernameToCheck: String, currentUser: MutableState<UserProfile?>): Boolean {
    val profile = currentUser.value
    return userRepo.isUsernameAvailable(usernameToCheck, profile?.uid)
}
