package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

class UserRepository {
    private val usersCollection: CollectionReference
    private val transactionsCollection: CollectionReference

    /**
     * Returns the existing user for the phone number or registers a new one with a welcome
     * bonus. Falls back to a local profile on timeout or error.
     */
    suspend fun registerOrGetUser(
        phoneNumber: String
    ): UserProfile {
        val cleanPhone = phoneNumber.trim().replace("+91", "").replace(" ", "")
        val uid = "user_$cleanPhone"

        val fallbackUser = getCachedUserProfile()
            ?.takeIf { it.phoneNumber == cleanPhone }
            ?: UserProfile(
                uid = uid,
                phoneNumber = cleanPhone,
                wallet = UserWallet(
                    lifetimeRewardedCoins = 10,
                    totalWithdrawnAmount = 10
                )
            )

        return try {
            withTimeoutOrNull(1500) {
                val userDoc = usersCollection.document(uid).get().await()
                if (userDoc.exists()) {
                    val existingUser = userDoc.toObject(UserProfile::class.java) ?: UserProfile(uid = uid, phoneNumber = cleanPhone)
                    saveSession(existingUser)
                    return@withTimeoutOrNull existingUser
                } else {
                    // Register new account with starting welcome bonus coins
                    val newProfile = UserProfile(
                        uid = uid,
                        phoneNumber = cleanPhone,
                        wallet = UserWallet(
                            lifetimeRewardedCoins = 10,
                            totalWithdrawnAmount = 10
                        )
                    )
                    usersCollection.document(uid).set(newProfile).await()
                    // Track bonus transaction
                    try {
                        val txId = transactionsCollection.document().id
                        val bonusTx = WalletTransaction(
                            txId,
                            uid,
                            "CREDIT",
                            "BONUS",
                            10,
                            "WELCOME_BONUS",
                            "SIGNUP_BONUS",
                            status = "COMPLETED"
                        )
                        transactionsCollection.document(txId).set(bonusTx).await()
                    } catch (txErr: Exception) {
                        txErr.printStackTrace()
                    }
                    // Save the session locally
                    saveSession(newProfile)
                    return@withTimeoutOrNull newProfile
                }
            } ?: run {
                // Timeout reached: use the local fallback user
                saveSession(fallbackUser)
                fallbackUser
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // On any error use the local fallback user
            saveSession(fallbackUser)
            fallbackUser
        }
    }

    /**
     * Updates personal information in Firestore and updates persistent cache instantly.
     */
    suspend fun updateProfile(
        uid: String,
        fullName: String,
        username: String,
        gender: String,
        dob: String
    ): Boolean {
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }

        val updates = mapOf(
            "uid" to targetUid,
            "fullName" to fullName,
            "username" to username,
            "gender" to gender,
            "dob" to dob,
            "isProfileCompleted" to true
        )

        // Cache the profile details locally
        val prefs = getPrefs()
        prefs?.edit()?.apply {
            putString("cached_uid", targetUid)
            putString("cached_name", fullName)
            putString("cached_username", username)
            putString("cached_gender", gender)
            putString("cached_dob", dob)
            putBoolean("is_profile_completed", true)
            putBoolean("is_logged_in", true)
            apply()
        }

        // Write to Firestore without waiting for the result
        try {
            usersCollection.document(targetUid).set(updates, SetOptions.merge())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    suspend fun fetchUserProfile(uid: String): UserProfile? {
        return try {
            val doc = usersCollection.document(uid).get().await()
            if (doc.exists()) {
                val profile = doc.toObject(UserProfile::class.java)
                profile?.let { saveSession(it) }
                profile
            } else {
                getCachedUserProfile()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            getCachedUserProfile()
        }
    }

    fun observeUserProfile(uid: String): Flow<UserProfile?> = callbackFlow {
        val registration = usersCollection.document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    val cachedUser = getCachedUserProfile()
                    trySend(cachedUser)
                    return@addSnapshotListener
                }

                val firestoreUser = snapshot?.toObject(UserProfile::class.java)
                if (firestoreUser != null) {
                    // Keep the local session in sync with the server
                    saveSession(firestoreUser)
                    trySend(firestoreUser)
                } else {
                    val cachedUser = getCachedUserProfile()
                    trySend(cachedUser)
                }
            }
        awaitClose {
            registration.remove()
        }
    }.distinctUntilChanged()

}
