package com.fenvimex.khelomitra.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.fenvimex.khelomitra.data.model.AvatarAssets
import com.fenvimex.khelomitra.data.model.DailyPractice
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class UserRepository(
    private val context: Context? = null,
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance().apply {
        /**
         * Firestore rejects new settings once the instance has been used, so the exception is
         * ignored and the instance keeps its existing settings.
         */
        try {
            firestoreSettings = com.google.firebase.firestore.FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(com.google.firebase.firestore.PersistentCacheSettings.newBuilder().build())
                .build()
        } catch (e: Exception) { }
    }
) {
    private val usersCollection = firestore.collection("users")
    private val transactionsCollection = firestore.collection("wallet_transactions")

    // With no context this stays null, so cache reads return null or false and cache writes do
    // nothing.
    private val prefs by lazy { context?.getSharedPreferences("khelomitra_user_prefs", Context.MODE_PRIVATE) }

    fun getCachedUid(): String? = prefs?.getString("cached_uid", null)

    fun getCachedPhoneNumber(): String? = prefs?.getString("cached_phone", null)

    fun isCachedLoggedIn(): Boolean = prefs?.getBoolean("is_logged_in", false) ?: false

    fun saveSession(user: UserProfile) {
        val currentCachedUid = getCachedUid()
        // Keep the cached session of a different signed-in user untouched
        if (isCachedLoggedIn() && !currentCachedUid.isNullOrBlank() && user.uid.isNotBlank() && user.uid != currentCachedUid) {
            return
        }
        prefs?.edit()?.apply {
            putString("cached_uid", user.uid)
            putString("cached_phone", user.phoneNumber)
            putString("cached_name", user.fullName)
            putString("cached_username", user.username)
            putString("cached_gender", user.gender)
            putString("cached_dob", user.dob)
            putBoolean("is_profile_completed", user.isProfileCompleted)
            putBoolean("is_logged_in", true)

            putString("cached_avatar_url", user.avatarUrl)
            putInt("cached_avatar_index", user.selectedAvatarIndex)
            putBoolean("cached_has_custom_photo", user.hasCustomPhoto)

            putString("cached_practice_date", user.dailyPractice.date)
            putInt("cached_practice_plays", user.dailyPractice.playsUsed)

            putLong("cached_wallet_purchased", user.wallet.purchasedCoins)
            putLong("cached_wallet_winning", user.wallet.winningCoins)
            putLong("cached_wallet_bonus", user.wallet.bonusCoins)
            putLong("cached_wallet_total", user.wallet.totalBalance)

            apply()
        }
    }

    fun getCachedUserProfile(): UserProfile? {
        val uid = getCachedUid() ?: return null
        val gender = prefs?.getString("cached_gender", "Male") ?: "Male"
        val cachedAvatarUrl = prefs?.getString("cached_avatar_url", "") ?: ""

        val practiceDate = prefs?.getString("cached_practice_date", "") ?: ""
        val practicePlays = prefs?.getInt("cached_practice_plays", 0) ?: 0

        val pCoins = prefs?.getLong("cached_wallet_purchased", 0L) ?: 0L
        val wCoins = prefs?.getLong("cached_wallet_winning", 0L) ?: 0L
        val bCoins = prefs?.getLong("cached_wallet_bonus", 10L) ?: 10L
        // With the key absent the total defaults to 10, matching the bonus default of 10 with zero
        // purchased and winning coins.
        val tBal = prefs?.getLong("cached_wallet_total", 10L) ?: (pCoins + wCoins + bCoins)

        return UserProfile(
            uid = uid,
            phoneNumber = prefs?.getString("cached_phone", "") ?: "",
            fullName = prefs?.getString("cached_name", "") ?: "",
            username = prefs?.getString("cached_username", "") ?: "",
            gender = gender,
            dob = prefs?.getString("cached_dob", "") ?: "",
            avatarUrl = cachedAvatarUrl.ifBlank { AvatarAssets.defaultAvatar(gender) },
            selectedAvatarIndex = prefs?.getInt("cached_avatar_index", 0) ?: 0,
            hasCustomPhoto = prefs?.getBoolean("cached_has_custom_photo", false) ?: false,
            dailyPractice = DailyPractice(practiceDate, practicePlays),
            wallet = UserWallet(pCoins, wCoins, bCoins, totalBalance = tBal),
            isProfileCompleted = prefs?.getBoolean("is_profile_completed", false) ?: false
        )
    }

    suspend fun getCurrentUser(): UserProfile? {
        // The cached uid takes precedence over the signed-in account's uid.
        val uid = getCachedUid() ?: (getCurrentUserId() ?: return null)
        return try {
            val doc = usersCollection.document(uid).get().await()
            try {
                val user = doc.toObject(UserProfile::class.java)
                if (user != null) saveSession(user)
                // A missing document gives null here, so the cached profile is returned instead.
                user ?: getCachedUserProfile()
            } catch (e: Exception) {
                getCachedUserProfile()
            }
        } catch (e: Exception) {
            getCachedUserProfile()
        }
    }

    suspend fun updateAvatar(
        uid: String,
        avatarUrl: String,
        avatarIndex: Int,
        hasCustomPhoto: Boolean
    ): Result<Unit> = kotlin.runCatching {
        // The cache is written before the network call, so the new avatar shows locally even if
        // Firestore never receives it.
        prefs?.edit()?.apply {
            putString("cached_avatar_url", avatarUrl)
            putInt("cached_avatar_index", avatarIndex)
            putBoolean("cached_has_custom_photo", hasCustomPhoto)
            apply()
        }

        try {
            // After 1500 ms this returns null instead of throwing, so a slow update is dropped and
            // the call still reports success.
            kotlinx.coroutines.withTimeoutOrNull(1500) {
                usersCollection.document(uid).update(
                    mapOf(
                        "avatarUrl" to avatarUrl,
                        "selectedAvatarIndex" to avatarIndex,
                        "hasCustomPhoto" to hasCustomPhoto
                    )
                ).await()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Unit
    }

    fun clearSession() {
        // This also clears is_logged_in, so the next saveSession may store a different user.
        prefs?.edit()?.clear()?.apply()
    }

    // Falls back to the cached uid when no account is signed in, such as offline after a restart.
    fun getCurrentUserId(): String? = auth.currentUser?.uid ?: getCachedUid()

    fun isUserLoggedIn(): Boolean = auth.currentUser != null || isCachedLoggedIn()
}
