/*
 * Finds a uid from the current profile or the cached value, then keeps the profile state in sync
 * by collecting the repository's profile flow.
 */
package com.fenvimex.khelomitra

import androidx.compose.runtime.MutableState

import com.fenvimex.khelomitra.data.model.UserProfile

internal class LoadUserProfileAction(
    private val activity: MainActivity,
    private val currentUser: MutableState<UserProfile?>
) {
    suspend operator fun invoke() {
        val uid = currentUser.value?.uid ?: activity.userRepo.getCachedUid()
        // A null or empty uid means nothing is observed, and the call returns at once.
        if (!uid.isNullOrEmpty()) {
            activity.userRepo.observeUserProfile(uid).collect(UserProfileCollector(currentUser))
        }
    }
}
