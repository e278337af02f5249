/*
 * Holds one user's profile for storage in Firestore. It nests the wallet, stats and daily practice
 * objects and picks which avatar URL to show.
 */
package com.fenvimex.khelomitra.data.model

import com.google.firebase.firestore.PropertyName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and createdAt
 * takes the time at construction. The PropertyName annotations keep the stored field named
 * isProfileCompleted rather than profileCompleted.
 */
data class UserProfile(
    val uid: String = "",
    val phoneNumber: String = "",
    val fullName: String = "",
    val username: String = "",
    val gender: String = "Male",
    val dob: String = "",
    val avatarUrl: String = "",
    val selectedAvatarIndex: Int = 0,
    val hasCustomPhoto: Boolean = false,
    val wallet: UserWallet = UserWallet(),
    val stats: UserStats = UserStats(),
    val dailyPractice: DailyPractice = DailyPractice(),
    val createdAt: Long = System.currentTimeMillis(),
    @get:PropertyName("isProfileCompleted")
    @set:PropertyName("isProfileCompleted")
    var isProfileCompleted: Boolean = false
) {
    /**
     * A blank avatarUrl, including one that is only whitespace, falls back to the default avatar
     * for the gender.
     */
    fun effectiveAvatarUrl(): String =
        if (avatarUrl.isNotBlank()) avatarUrl else AvatarAssets.defaultAvatar(gender)
}
