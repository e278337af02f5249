package com.fenvimex.khelomitra

import androidx.compose.runtime.MutableState
import com.fenvimex.khelomitra.data.model.UserProfile

/**
 * Replaces the held profile with the one the repository returns now.
 */
suspend fun refreshCurrentUser(activity: MainActivity, currentUser: MutableState<UserProfile?>) { currentUser.value = activity.userRepo.getCurrentUser() }
