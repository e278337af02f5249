/*
 * Keeps a player's profile, session cache and coin wallet in step between SharedPreferences and
 * the Firestore collections users, wallet_transactions and claim_requests. Reads try Firestore
 * first and fall back to a profile rebuilt from preferences, and saveSession copies each fetched
 * profile back into that cache. Each method that changes coins rewrites the whole wallet map,
 * recomputing totalBalance as purchased plus winning plus bonus, and writes a WalletTransaction
 * ledger document beside it. Room fees, refunds, host rewards and quiz wins run inside Firestore
 * transactions keyed by fixed ledger ids. Claim submission is also transactional but uses
 * generated ids. Purchases, claim settlement and ad-hoc ledger entries use plain reads and writes.
 */
package com.fenvimex.khelomitra.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.fenvimex.khelomitra.data.model.AvatarAssets
import com.fenvimex.khelomitra.data.model.ClaimRequest
import com.fenvimex.khelomitra.data.model.DailyPractice
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.min

/**
 * Every dependency has a default, so the repository can be built with no arguments. Without a
 * Context there are no preferences, so every cached read returns null or its default and every
 * cache write is skipped, leaving Firestore as the only store.
 */
class UserRepository(
    private val context: Context? = null,
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    internal val firestore: FirebaseFirestore = FirebaseFirestore.getInstance().apply {
        /**
         * Firestore accepts settings only before the instance is first used and throws otherwise.
         * Because getInstance returns a shared instance, any repository built after that first use
         * lands in the empty catch and keeps the settings already in force.
         */
        try {
            firestoreSettings = com.google.firebase.firestore.FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(com.google.firebase.firestore.PersistentCacheSettings.newBuilder().build())
                .build()
        } catch (e: Exception) { }
    }
) {
    // The three collection references are fixed at construction from the injected Firestore, so a
    // Firestore passed in through the constructor serves every query and transaction below.
    private val usersCollection = firestore.collection("users")
    private val transactionsCollection = firestore.collection("wallet_transactions")
    private val claimRequestsCollection = firestore.collection("claim_requests")

    // Lazy, so the preferences file is opened on first use; it stays null for the whole lifetime
    // of a repository built without a Context.
    private val prefs by lazy { context?.getSharedPreferences("khelomitra_user_prefs", Context.MODE_PRIVATE) }

    fun getCachedUid(): String? = prefs?.getString("cached_uid", null)

    fun getCachedPhoneNumber(): String? = prefs?.getString("cached_phone", null)

    // Logged-in state comes only from the is_logged_in flag written by saveSession and
    // updateProfile, and clearSession removes it.
    fun isCachedLoggedIn(): Boolean = prefs?.getBoolean("is_logged_in", false) ?: false

    // Writes every cached field of the profile in one edit and marks the session logged in. The
    // edit is applied to disk asynchronously, but later reads in this process already see the new
    // values.
    fun saveSession(user: UserProfile) {
        val currentCachedUid = getCachedUid()
        // Keep the cached session of a different signed-in user untouched
        if (isCachedLoggedIn() && !currentCachedUid.isNullOrBlank() && user.uid.isNotBlank() && user.uid != currentCachedUid) {
            // Example: with user_A cached and logged in, a profile for user_B is ignored here, so
            // clearSession has to run before another account's data can be cached. A profile with
            // a blank uid, or a cache with no uid, always passes the guard.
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

            // Daily practice and wallet values are cached too. This lets getCachedUserProfile
            // rebuild a full profile offline and lets checkAndIncrementPracticePlay count plays
            // without Firestore.
            putString("cached_practice_date", user.dailyPractice.date)
            putInt("cached_practice_plays", user.dailyPractice.playsUsed)

            putLong("cached_wallet_purchased", user.wallet.purchasedCoins)
            putLong("cached_wallet_winning", user.wallet.winningCoins)
            putLong("cached_wallet_bonus", user.wallet.bonusCoins)
            // The cached total is stored exactly as the profile carries it, not recomputed from
            // the three buckets.
            putLong("cached_wallet_total", user.wallet.totalBalance)

            apply()
        }
    }

    // Rebuilds a profile purely from preferences. It returns null when no uid has been cached,
    // which is also always the case when there is no Context.
    fun getCachedUserProfile(): UserProfile? {
        val uid = getCachedUid() ?: return null
        val gender = prefs?.getString("cached_gender", "Male") ?: "Male"
        // Once a uid has been found, prefs is non-null, so each value below comes from its key or
        // from the getter default. A blank cached avatar URL is replaced further down by
        // AvatarAssets' default for the cached gender.
        val cachedAvatarUrl = prefs?.getString("cached_avatar_url", "") ?: ""

        val practiceDate = prefs?.getString("cached_practice_date", "") ?: ""
        val practicePlays = prefs?.getInt("cached_practice_plays", 0) ?: 0

        val pCoins = prefs?.getLong("cached_wallet_purchased", 0L) ?: 0L
        val wCoins = prefs?.getLong("cached_wallet_winning", 0L) ?: 0L
        val bCoins = prefs?.getLong("cached_wallet_bonus", 10L) ?: 10L
        // A key that was never written gives purchased and winning 0 but bonus and total 10, the
        // same amounts registerOrGetUser grants a new account.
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

    // Prefers the cached uid over the signed-in one. Because getCurrentUserId itself falls back to
    // the cache, the auth uid is used only when nothing is cached, and null comes back only when
    // neither exists.
    suspend fun getCurrentUser(): UserProfile? {
        val uid = getCachedUid() ?: (getCurrentUserId() ?: return null)
        return try {
            // A failed read and a missing document both end in the cached profile, since toObject
            // yields null for a document that does not exist. A successful read also refreshes the
            // cache through saveSession, subject to its different-user guard.
            val doc = usersCollection.document(uid).get().await()
            try {
                val user = doc.toObject(UserProfile::class.java)
                if (user != null) saveSession(user)
                user ?: getCachedUserProfile()
            } catch (e: Exception) {
                getCachedUserProfile()
            }
        } catch (e: Exception) {
            getCachedUserProfile()
        }
    }

    // Updates the cache first, so the new avatar shows locally at once, then tries the three
    // Firestore fields. The Result is a success even when the remote update fails or times out,
    // because those exceptions are caught inside.
    suspend fun updateAvatar(
        uid: String,
        avatarUrl: String,
        avatarIndex: Int,
        hasCustomPhoto: Boolean
    ): Result<Unit> = kotlin.runCatching {
        prefs?.edit()?.apply {
            putString("cached_avatar_url", avatarUrl)
            putInt("cached_avatar_index", avatarIndex)
            putBoolean("cached_has_custom_photo", hasCustomPhoto)
            apply()
        }

        try {
            // withTimeoutOrNull stops waiting after 1500 ms and returns null, which is discarded.
            // Stopping the await does not withdraw an update already handed to Firestore, so it
            // may still reach the server later.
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

    /**
     * There is no file upload: the user's upload url is recorded as their custom photo and
     * returned.
     */
    suspend fun uploadAvatar(uid: String, uri: android.net.Uri): String {
        val uploadUrl = AvatarAssets.userUploadUrl(uid)
        // Keeps the currently cached avatar index, or 0 with no cached profile, and marks the
        // photo as custom.
        updateAvatar(uid, uploadUrl, getCachedUserProfile()?.selectedAvatarIndex ?: 0, true)
        return uploadUrl
    }

    // Removes every key in the preferences file, including is_logged_in and cached_uid, which also
    // lifts the different-user guard in saveSession. Firebase Auth's sign-in state is not touched
    // here, so isUserLoggedIn can still be true afterwards.
    fun clearSession() {
        prefs?.edit()?.clear()?.apply()
    }

    // The Firebase Auth uid wins when someone is signed in. Otherwise the cached uid stands in, so
    // code using this id keeps working offline as long as a session was saved.
    fun getCurrentUserId(): String? = auth.currentUser?.uid ?: getCachedUid()

    // True if either Firebase Auth or the cached flag reports a session.
    fun isUserLoggedIn(): Boolean = auth.currentUser != null || isCachedLoggedIn()

    /**
     * Returns the existing user for the phone number or registers a new one with a welcome
     * bonus. Falls back to a local profile on timeout or error.
     */
    suspend fun registerOrGetUser(
        phoneNumber: String
    ): UserProfile {
        // Strips every occurrence of +91 and every space after trimming. For example, " +91 12345
        // 67890 " becomes 1234567890, with document id user_1234567890. The same phone therefore
        // always maps to the same users document, independent of the Firebase Auth uid.
        val cleanPhone = phoneNumber.trim().replace("+91", "").replace(" ", "")
        val uid = "user_$cleanPhone"

        // The fallback is the cached profile only when it belongs to this phone. Otherwise a fresh
        // profile with the 10-coin welcome bonus is built; when the timeout or error path uses it,
        // it is cached but never written to Firestore.
        val fallbackUser = getCachedUserProfile()
            ?.takeIf { it.phoneNumber == cleanPhone }
            ?: UserProfile(
                uid = uid,
                phoneNumber = cleanPhone,
                wallet = UserWallet(
                    bonusCoins = 10,
                    totalBalance = 10
                )
            )

        return try {
            // The 1500 ms limit covers the whole lookup, including the new user's write and the
            // bonus ledger entry. A slow network after the profile is stored therefore still ends
            // in the fallback branch.
            withTimeoutOrNull(1500) {
                val userDoc = usersCollection.document(uid).get().await()
                if (userDoc.exists()) {
                    // An existing document that fails to map still yields a minimal profile for
                    // this uid and phone instead of null.
                    val existingUser = userDoc.toObject(UserProfile::class.java) ?: UserProfile(uid = uid, phoneNumber = cleanPhone)
                    saveSession(existingUser)
                    return@withTimeoutOrNull existingUser
                } else {
                    // Register new account with starting welcome bonus coins
                    val newProfile = UserProfile(
                        uid = uid,
                        phoneNumber = cleanPhone,
                        wallet = UserWallet(
                            bonusCoins = 10,
                            totalBalance = 10
                        )
                    )
                    // The profile document is stored before the ledger entry. A failure of the
                    // ledger write is only logged, so the account keeps its bonus coins without a
                    // matching entry.
                    usersCollection.document(uid).set(newProfile).await()
                    // Track bonus transaction
                    try {
                        // document().id only generates a random id on the client; the same id then
                        // names the document and fills the entry's id field.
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
        // An empty uid falls back to the current user id, and false comes back only when there is
        // none. Every other path returns true, because the Firestore write is never awaited.
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }

        // The merge-set writes only these six fields, so wallet, stats and the rest of the stored
        // profile are kept. The username is trimmed and lowercased to the same form
        // isUsernameAvailable queries.
        val updates = mapOf(
            "uid" to targetUid,
            "fullName" to fullName,
            "username" to username.trim().lowercase(),
            "gender" to gender,
            "dob" to dob,
            "isProfileCompleted" to true
        )

        // Cache the profile details locally
        prefs?.edit()?.apply {
            // These keys are written directly rather than through saveSession, so the
            // different-user guard does not apply and cached_uid is replaced by targetUid. The
            // cached username keeps the caller's original casing and spacing.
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
            // The Task returned by set is not awaited. The catch only sees exceptions thrown while
            // starting the write, and a later failure is never reported to the caller.
            usersCollection.document(targetUid).set(updates, SetOptions.merge())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    // A missing document and a failed read both return the cached profile, which belongs to
    // whatever uid is cached, not necessarily this one. An existing document that maps to null
    // returns null.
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

    // Turns the document's snapshot listener into a Flow. Each snapshot that maps to a profile is
    // cached and emitted, while errors and missing documents emit the cached profile, which may be
    // null. awaitClose removes the listener when the collector stops.
    fun observeUserProfile(uid: String): Flow<UserProfile?> = callbackFlow {
        val registration = usersCollection.document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    val cachedUser = getCachedUserProfile()
                    trySend(cachedUser)
                    return@addSnapshotListener
                }

                // trySend does not suspend; if the channel cannot take the value, it is dropped
                // rather than blocking the listener callback.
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
        // The distinctUntilChanged applied to this flow drops any emission equal to the one
        // before. For example, repeated fallbacks to an unchanged cached profile reach collectors
        // only once.
        awaitClose {
            registration.remove()
        }
    }.distinctUntilChanged()

    // A name counts as taken only when the first matching document belongs to someone else. For
    // example, if alice is stored on user_1 and the caller is user_1, the result is true; any
    // other caller gets false. When currentUid is null, the current user id is compared instead.
    suspend fun isUsernameAvailable(
        username: String,
        currentUid: String?
    ): Boolean {
        return try {
            withTimeoutOrNull(2000L) {
                // Queries the trimmed, lowercased name, the same form updateProfile stores, so
                // Alice and alice collide.
                val query = usersCollection
                    .whereEqualTo("username", username.trim().lowercase())
                    .get()
                    .await()

                if (query.isEmpty) {
                    true
                } else {
                    // Only the first matching document is compared, so when several users share a
                    // name, the result depends on which one the query returns first.
                    val existingUser = query.documents.firstOrNull()
                    val targetUid = currentUid ?: getCurrentUserId()
                    existingUser?.id == targetUid
                }
            } ?: true // If it times out, assume it's available
        } catch (e: Exception) {
            e.printStackTrace()
            true // On any error, treat the username as available
        }
    }

    // Adds coins with a plain read and then an update, outside a transaction, and records a
    // PURCHASED credit whose referenceId is BUY_ followed by packagePrice. Returns false with no
    // user id, no profile, or any exception. The wallet is written before the ledger, so false can
    // follow a stored wallet change.
    suspend fun purchaseCoins(
        uid: String,
        amount: Long,
        packagePrice: String
    ): Boolean {
        val userId = uid.ifEmpty { getCurrentUserId() ?: return false }
        val userDocRef = usersCollection.document(userId)

        return try {
            val snapshot = userDocRef.get().await()
            val profile = snapshot.toObject(UserProfile::class.java) ?: return false
            val wallet = profile.wallet

            // Add to Purchased coins
            val newPurchased = wallet.purchasedCoins + amount
            // Locked winning coins stay out of the total, as everywhere else. Example: purchased
            // 50, winning 20, bonus 10 and a purchase of 100 give purchased 150 and total 180.
            val newTotal = newPurchased + wallet.winningCoins + wallet.bonusCoins

            val newWallet = wallet.copy(
                purchasedCoins = newPurchased,
                totalBalance = newTotal
            )

            userDocRef.update("wallet", newWallet).await()

            // Record ledger transaction
            val txId = transactionsCollection.document().id
            val newTx = WalletTransaction(
                id = txId,
                uid = userId,
                type = "CREDIT",
                walletType = "PURCHASED",
                amount = amount,
                reason = "COIN_PURCHASE",
                referenceId = "BUY_${packagePrice}",
                status = "COMPLETED"
            )
            transactionsCollection.document(txId).set(newTx).await()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Deducts entry fee coins from user's wallet:
     * 1. Purchased coins must cover at least 50% of the entry fee (rounded up), and purchased plus
     *    winning coins must cover the full fee; otherwise the debit is refused.
     * 2. 50% of the fee is deducted from Purchased. Winning Coins cover the remaining part as far as
     *    they can, and Purchased covers the rest.
     * Writes transaction ledger entry to Firestore.
     */
    suspend fun debitForPaidRoom(
        uid: String,
        roomId: String,
        entryFee: Long
    ): Boolean {
        // A missing user id is a refusal, but a fee of zero or less counts as success without
        // touching Firestore.
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }
        if (entryFee <= 0) return true // Free room, nothing to deduct

        // The ledger id is fixed per user and room, so it doubles as the charge marker. A second
        // call for the same room finds the document and returns true without debiting again.
        val txDocId = "tx_entry_${targetUid}_$roomId"
        val txDocRef = transactionsCollection.document(txDocId)
        val userDocRef = usersCollection.document(targetUid)

        return try {
            // Firestore may run this lambda more than once when the documents change concurrently.
            // So it reads only through the transaction, and all reads come before any write, as
            // Firestore transactions require.
            firestore.runTransaction { transaction ->
                // 1. Prevent double charge
                val existingTx = transaction.get(txDocRef)
                if (existingTx.exists()) {
                    return@runTransaction true // Already charged
                }

                val userSnap = transaction.get(userDocRef)
                // A missing or unmappable profile ends the transaction with false and no writes.
                val profile = userSnap.toObject(UserProfile::class.java) ?: return@runTransaction false

                val wallet = profile.wallet

                // 50% entry fee split calculations
                val minPurchasedRequired = (entryFee * QuizRoom.MIN_PURCHASED_PCT + 99) / 100
                // The required purchased share above rounds up, because 99 is added before
                // dividing by 100. With a MIN_PURCHASED_PCT of 50, a fee of 15 gives (750 + 99) /
                // 100 = 8. Bonus coins are never part of the available amount checked here.
                val totalAvailableLiquidity = wallet.purchasedCoins + wallet.winningCoins

                // If user doesn't have enough money, block room entry immediately
                if (wallet.purchasedCoins < minPurchasedRequired || totalAvailableLiquidity < entryFee) {
                    return@runTransaction false
                }

                // Deduction Waterfall Strategy Execution
                val remainingToDeduct = entryFee - minPurchasedRequired

                // Deduct winning coins first up to the remaining 50%
                val winningDeduction = min(wallet.winningCoins, remainingToDeduct)
                // Example: fee 15, purchased 20 and winning 3 give a required share of 8. The
                // remaining 7 takes all 3 winning coins, and purchased covers the other 4, leaving
                // purchased 8 and winning 0. The checks above keep both buckets at zero or more.
                val additionalPurchasedDeduction = remainingToDeduct - winningDeduction

                val totalPurchasedDeduction = minPurchasedRequired + additionalPurchasedDeduction

                val updatedPurchased = wallet.purchasedCoins - totalPurchasedDeduction
                val updatedWinning = wallet.winningCoins - winningDeduction
                val updatedTotalCoins = updatedPurchased + updatedWinning + wallet.bonusCoins

                // Create updated wallet object
                val updatedWallet = wallet.copy(
                    purchasedCoins = updatedPurchased,
                    winningCoins = updatedWinning,
                    totalBalance = updatedTotalCoins
                )

                // Update database user doc
                transaction.update(userDocRef, "wallet", updatedWallet)

                // Write to ledger
                val tx = WalletTransaction(
                    id = txDocId,
                    uid = targetUid,
                    type = "DEBIT",
                    walletType = "PURCHASED",
                    amount = entryFee,
                    reason = "ROOM_ENTRY",
                    referenceId = roomId,
                    status = "COMPLETED"
                )
                // The ledger records the whole fee as a PURCHASED debit, even when part of it came
                // from winning coins. Writing it in the same transaction as the wallet is what
                // makes the existence check above reliable.
                transaction.set(txDocRef, tx)

                true
            }.await()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Credits winning coins prize to user's wallet.
     * Updates both WalletTransaction ledger and UserProfile stats statistics atomically.
     */
    suspend fun creditQuizWin(
        uid: String,
        roomId: String,
        rewardAmount: Long = QuizRoom.WINNER_REWARD_COINS
    ): Boolean {
        // Same fixed-id pattern as the entry debit: tx_win plus user and room, so a repeated award
        // for that room returns true without crediting again.
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }
        val txDocId = "tx_win_${targetUid}_$roomId"
        val txDocRef = transactionsCollection.document(txDocId)
        val userDocRef = usersCollection.document(targetUid)

        return try {
            firestore.runTransaction { transaction ->
                // 1. Avoid multiple credits
                val existingCredit = transaction.get(txDocRef)
                if (existingCredit.exists()) {
                    return@runTransaction true // Already awarded
                }

                val userSnap = transaction.get(userDocRef)
                val profile = userSnap.toObject(UserProfile::class.java) ?: return@runTransaction false

                val wallet = profile.wallet
                // The reward goes to winning coins only. Stats are written in the same update call
                // as the wallet, so both change together or not at all.
                val updatedWinning = wallet.winningCoins + rewardAmount
                val updatedTotalCoins = wallet.purchasedCoins + updatedWinning + wallet.bonusCoins

                // Create updated wallet object
                val updatedWallet = wallet.copy(
                    winningCoins = updatedWinning,
                    totalBalance = updatedTotalCoins
                )

                // Create updated stats
                val stats = profile.stats
                // Each win also counts as a played quiz. Example: 2 wins out of 4 played becomes 3
                // out of 5, a winRate of 60.0. The 0.0 branch is reached only if quizzesPlayed + 1
                // is not positive.
                val updatedStats = stats.copy(
                    quizzesWon = stats.quizzesWon + 1,
                    quizzesPlayed = stats.quizzesPlayed + 1,
                    totalEarnings = stats.totalEarnings + rewardAmount,
                    winRate = if ((stats.quizzesPlayed + 1) > 0) {
                        ((stats.quizzesWon + 1).toDouble() / (stats.quizzesPlayed + 1)) * 100.0
                    } else {
                        0.0
                    }
                )

                // Apply all updates in a single user doc update
                transaction.update(
                    userDocRef,
                    mapOf(
                        "wallet" to updatedWallet,
                        "stats" to updatedStats
                    )
                )

                // Write to ledger
                val tx = WalletTransaction(
                    id = txDocId,
                    uid = targetUid,
                    type = "CREDIT",
                    walletType = "WINNING",
                    amount = rewardAmount,
                    reason = "QUIZ_WIN",
                    referenceId = roomId,
                    status = "COMPLETED"
                )
                transaction.set(txDocRef, tx)

                true
            }.await()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Creates a ClaimRequest document in Firestore, locks requested winning coins from the user wallet.
     */
    suspend fun submitClaimRequest(
        uid: String,
        mobileNumber: String,
        requestedCoins: Long
    ): Pair<Boolean, String> {
        // Failures come back as false plus a message rather than as an exception, so callers can
        // show the text directly.
        val userId = uid.ifEmpty { getCurrentUserId() ?: return Pair(false, "User not found") }
        if (requestedCoins <= 0) return Pair(false, "Invalid amount")

        return try {
            val userRef = usersCollection.document(userId)
            // Both ids are generated before the transaction, so a retried run reuses them instead
            // of creating new claim and ledger documents.
            val claimId = claimRequestsCollection.document().id
            val txId = transactionsCollection.document().id

            // The transaction yields null on success and a false Pair on refusal, which carries
            // the refusal reason out of the lambda; the elvis below turns null into the success
            // message.
            val failure = firestore.runTransaction<Pair<Boolean, String>?> { tx ->
            val userDoc = tx.get(userRef)
            val userProfile = userDoc.toObject(UserProfile::class.java)
                ?: return@runTransaction Pair(false, "Profile not found")
            val wallet = userProfile.wallet

            if (wallet.winningCoins < requestedCoins) {
                return@runTransaction Pair(false, "Insufficient Winning Coins! Available: ${wallet.winningCoins}")
            }

            // Lock coins and update totals
            val updatedWinning = wallet.winningCoins - requestedCoins
            // Coins move from winning into locked, and the total drops because locked coins are
            // not part of it. Example: winning 500, locked 0 and a request of 200 give winning
            // 300, locked 200 and a total 200 lower. finalizeClaimApproval or
            // finalizeClaimRejection later releases the locked amount.
            val updatedLocked = wallet.lockedWinningCoins + requestedCoins
            val updatedTotal = wallet.purchasedCoins + updatedWinning + wallet.bonusCoins

            val updatedWallet = wallet.copy(
                winningCoins = updatedWinning,
                lockedWinningCoins = updatedLocked,
                totalBalance = updatedTotal
            )

            tx.update(userRef, "wallet", updatedWallet)

            // Create Claim Request
            val claimRequest = ClaimRequest(
                id = claimId,
                uid = userId,
                mobileNumber = mobileNumber,
                requestedCoins = requestedCoins,
                status = "PENDING",
                timestamp = System.currentTimeMillis()
            )

            tx.set(claimRequestsCollection.document(claimId), claimRequest)

            // Log transaction
            val transaction = WalletTransaction(
                id = txId,
                uid = userId,
                type = "LOCK",
                walletType = "WINNING",
                amount = requestedCoins,
                reason = "WITHDRAWAL_LOCK",
                referenceId = claimId,
                status = "PENDING"
            )
            // This entry stays PENDING; the settlement methods do not edit it but add their own
            // entries.
            tx.set(transactionsCollection.document(txId), transaction)
            null
            }.await()

            failure ?: Pair(true, "Claim request submitted successfully!")
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, e.localizedMessage ?: "Failed to submit claim request")
        }
    }

    /**
     * Observes the transaction ledger for a specific user in real time.
     */
    fun observeUserTransactions(uid: String): Flow<List<WalletTransaction>> = callbackFlow {
        // Filters on uid only and sorts in memory, so the query needs nothing beyond Firestore's
        // single-field index. Every snapshot re-emits the user's full sorted list.
        val listener = transactionsCollection
            .whereEqualTo("uid", uid)
            .addSnapshotListener { snap, error ->
                if (error != null) {
                    // A listener error emits an empty list instead of closing the flow, so
                    // collectors get no exception.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val list = mutableListOf<WalletTransaction>()
                snap?.documents?.forEach { doc ->
                    val tx = doc.toObject(WalletTransaction::class.java)
                    if (tx != null) {
                        list.add(tx)
                    }
                }
                // Sort by timestamp descending
                val sorted = list.sortedWith(WalletTransactionTimestampComparator())
                // The sorted list is built anew on every snapshot. The distinctUntilChanged after
                // the flow then drops a list equal to the previous one.
                trySend(sorted)
            }
        awaitClose { listener.remove() }
    }.distinctUntilChanged()

    /**
     * Checks and increments daily practice play count.
     * Returns false if the user has no plays left today or no user is found, true otherwise.
     */
    suspend fun checkAndIncrementPracticePlay(uid: String): Boolean {
        // Only the cached daily practice is consulted, never the server copy, so the limit of 2
        // plays per day follows this device's cache. The date string uses the device's default
        // time zone, and the count restarts whenever the cached date differs from today.
        val targetUid = if (uid.isEmpty()) getCurrentUserId() ?: return false else uid
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        val cachedUser = getCachedUserProfile()
        val currentDp = cachedUser?.dailyPractice ?: DailyPractice()
        
        // Example: a cached date of yesterday with 2 plays gives playsUsed 0, so the play is
        // allowed and 1 is stored for today. Today's date with 2 plays returns false without
        // writing anything.
        val playsUsed = if (currentDp.date == todayStr) currentDp.playsUsed else 0
        if (playsUsed >= 2) {
            return false // used up for today
        }
        
        // The prefs edit runs even without a cached profile. When one exists, saveSession rewrites
        // the same two keys along with the rest of the profile, subject to its different-user
        // guard.
        val updatedPlays = playsUsed + 1
        
        // update local cache directly
        prefs?.edit()?.let { editor ->
            editor.putString("cached_practice_date", todayStr)
            editor.putInt("cached_practice_plays", updatedPlays)
            editor.apply()
        }
            
        // Update in memory session
        if (cachedUser != null) {
            val newDp = DailyPractice(todayStr, updatedPlays)
            saveSession(cachedUser.copy(dailyPractice = newDp))
        }
        
        // Write to Firestore in background/sync
        try {
            // set() does not read dots as field paths, so the nested map carries both fields.
            val updatedDp = mapOf(
                "dailyPractice" to mapOf(
                    "date" to todayStr,
                    "playsUsed" to updatedPlays
                )
            )
            // The remote write is awaited, but its failure is only logged. The play has already
            // been counted locally, so true is returned either way.
            usersCollection.document(targetUid).set(updatedDp, com.google.firebase.firestore.SetOptions.merge()).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Checks paid room entry fee eligibility constraints and returns user-friendly strings.
     */
    fun canJoinPaidRoom(wallet: UserWallet, entryFee: Long): Pair<Boolean, String> {
        // Mirrors the checks in debitForPaidRoom without reading Firestore, so the answer reflects
        // the wallet passed in. The balance check runs first. With MIN_PURCHASED_PCT at 50,
        // purchased 5, winning 20 and a fee of 15: 25 covers the fee, but 5 is below the required
        // 8, giving the Purchased Coins message.
        val purchasedRequired = (entryFee * QuizRoom.MIN_PURCHASED_PCT + 99) / 100 // 50% ceiling
        val eligibleBalance = wallet.purchasedCoins + wallet.winningCoins
        
        if (eligibleBalance < entryFee) {
            return Pair(false, "Insufficient balance! Entry requires $entryFee eligible coins. Note: Bonus Coins cannot be used for Paid Rooms.")
        }
        if (wallet.purchasedCoins < purchasedRequired) {
            return Pair(false, "Paid rooms require min 50% ($purchasedRequired) Purchased Coins.")
        }
        return Pair(true, "Eligible to join")
    }

    /**
     * Debits room creation coins fee atomically using Firestore Transaction.
     */
    suspend fun debitRoomCreationFee(uid: String, roomId: String): Pair<Boolean, String> {
        // Host fees come only from purchased coins. A missing profile and a short balance both
        // make the transaction return false, which produces the same top-up message below.
        val targetUid = if (uid.isEmpty()) getCurrentUserId() ?: return Pair(false, "User not found") else uid
        val fee = QuizRoom.ROOM_CREATION_FEE
        // The fixed id tx_host_fee plus user and room makes a repeated call for the same room
        // report success without charging twice.
        val txId = "tx_host_fee_${targetUid}_$roomId"
        
        val txDocRef = transactionsCollection.document(txId)
        val userDocRef = usersCollection.document(targetUid)

        return try {
            // The transaction's Boolean is awaited here and only then turned into a message, so a
            // retried transaction still yields a single result.
            val success = firestore.runTransaction { transaction ->
                val txSnapshot = transaction.get(txDocRef)
                if (txSnapshot.exists()) {
                    return@runTransaction true // already charged host fee
                }

                val userSnapshot = transaction.get(userDocRef)
                val user = userSnapshot.toObject(UserProfile::class.java) ?: return@runTransaction false
                val wallet = user.wallet

                if (wallet.purchasedCoins < fee) return@runTransaction false

                val nextPurchased = wallet.purchasedCoins - fee
                val nextTotal = nextPurchased + wallet.winningCoins + wallet.bonusCoins
                val updatedWallet = wallet.copy(
                    purchasedCoins = nextPurchased,
                    totalBalance = nextTotal
                )

                transaction.update(userDocRef, "wallet", updatedWallet)

                // Log Host fee deduction transaction ledger
                val deduction = WalletTransaction(
                    id = txId,
                    uid = targetUid,
                    type = "DEBIT",
                    walletType = "PURCHASED",
                    amount = fee,
                    reason = "ROOM_HOST_FEE",
                    referenceId = roomId,
                    status = "COMPLETED"
                )
                transaction.set(txDocRef, deduction)
                true
            }.await()

            if (success) {
                Pair(true, "Creation fee debited")
            } else {
                Pair(false, "Creating a room requires at least $fee Purchased Coins. Please top up your wallet.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, e.localizedMessage ?: "Failed to debit creation fee")
        }
    }

    // Coin operations that refund room creation fees, credit host rewards and refund room entry fees
    // through Firestore transactions. Each operation writes a transaction document with a fixed id,
    // so a repeated call finds it and does not credit the coins twice.
    suspend fun refundRoomCreationFee(uid: String, roomId: String): Boolean {
        val targetUid = if (uid.isEmpty()) getCurrentUserId() ?: return false else uid
        val CREATE_FEE = QuizRoom.ROOM_CREATION_FEE
        val txDocId = "tx_host_refund_${targetUid}_$roomId"
        val txDocRef = transactionsCollection.document(txDocId)
        val userDocRef = usersCollection.document(targetUid)

        return try {
            firestore.runTransaction { transaction ->
                val existingTx = transaction.get(txDocRef)
                if (existingTx.exists()) return@runTransaction true

                val fetchedUserDoc = transaction.get(userDocRef)
                val currentProfile = fetchedUserDoc.toObject(UserProfile::class.java) ?: return@runTransaction false
                val currentWallet: UserWallet = currentProfile.wallet

                // Credits exactly ROOM_CREATION_FEE to purchased coins. The refund id differs from
                // the tx_host_fee id, so a charge and its refund are two separate ledger
                // documents.
                val newPurchased = currentWallet.purchasedCoins + CREATE_FEE
                val newTotal = currentWallet.winningCoins + newPurchased + currentWallet.bonusCoins
                val updatedWallet = currentWallet.copy(
                    purchasedCoins = newPurchased,
                    totalBalance = newTotal
                )
                transaction.update(userDocRef, "wallet", updatedWallet)

                val tx = WalletTransaction(
                    id = txDocId,
                    uid = targetUid,
                    type = "CREDIT",
                    walletType = "PURCHASED",
                    amount = CREATE_FEE,
                    reason = "ROOM_REFUND",
                    referenceId = "REFUND_HOST_$roomId",
                    status = "COMPLETED"
                )
                transaction.set(txDocRef, tx)
                true
            }.await()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    suspend fun creditHostReward(uid: String, roomId: String): Boolean {
        val targetUid = if (uid.isEmpty()) getCurrentUserId() ?: return false else uid
        val REWARD_AMOUNT = QuizRoom.ROOM_HOST_REWARD
        val txDocId = "tx_host_reward_${targetUid}_$roomId"
        val txDocRef = transactionsCollection.document(txDocId)
        val userDocRef = usersCollection.document(targetUid)

        return try {
            firestore.runTransaction { transaction ->
                val existingTx = transaction.get(txDocRef)
                if (existingTx.exists()) return@runTransaction true

                val fetchedUserDoc = transaction.get(userDocRef)
                val currentProfile = fetchedUserDoc.toObject(UserProfile::class.java) ?: return@runTransaction false
                val currentWallet: UserWallet = currentProfile.wallet

                // The host reward is credited to purchased coins, not winning coins. It can pay
                // entry and host fees, but it cannot be claimed through submitClaimRequest, which
                // draws only on winning coins.
                val newPurchased = currentWallet.purchasedCoins + REWARD_AMOUNT
                val newTotal = currentWallet.winningCoins + newPurchased + currentWallet.bonusCoins
                val updatedWallet = currentWallet.copy(
                    purchasedCoins = newPurchased,
                    totalBalance = newTotal
                )
                transaction.update(userDocRef, "wallet", updatedWallet)

                val tx = WalletTransaction(
                    id = txDocId,
                    uid = targetUid,
                    type = "CREDIT",
                    walletType = "PURCHASED",
                    amount = REWARD_AMOUNT,
                    reason = "ROOM_HOST_REWARD",
                    referenceId = "HOST_REWARD_$roomId",
                    status = "COMPLETED"
                )
                transaction.set(txDocRef, tx)
                true
            }.await()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    suspend fun refundEntryFee(uid: String, roomId: String, refundAmount: Long, isVoluntaryLeave: Boolean = false): Boolean {
        val targetUid = if (uid.isEmpty()) getCurrentUserId() ?: return false else uid
        // A zero or negative refund is treated as done without any write.
        if (refundAmount <= 0L) return true

        // A voluntary leave and an ordinary refund use different ids. Each can be credited at most
        // once per user and room, and one does not block the other.
        val txDocId = if (isVoluntaryLeave) "tx_leave_${targetUid}_$roomId" else "tx_refund_${targetUid}_$roomId"
        val refundRefId = if (isVoluntaryLeave) "REFUND_LEAVE_$roomId" else "REFUND_ENTRY_$roomId"

        val txDocRef = transactionsCollection.document(txDocId)
        val userDocRef = usersCollection.document(targetUid)

        return try {
            firestore.runTransaction { transaction ->
                val existingRefund = transaction.get(txDocRef)
                if (existingRefund.exists()) return@runTransaction true

                val fetchedUserDoc = transaction.get(userDocRef)
                val currentProfile = fetchedUserDoc.toObject(UserProfile::class.java) ?: return@runTransaction false
                val currentWallet: UserWallet = currentProfile.wallet

                // Credit the refunded coins to the PURCHASED category
                val newPurchased = currentWallet.purchasedCoins + refundAmount
                val newTotal = currentWallet.winningCoins + newPurchased + currentWallet.bonusCoins
                val updatedWallet = currentWallet.copy(
                    purchasedCoins = newPurchased,
                    totalBalance = newTotal
                )
                transaction.update(userDocRef, "wallet", updatedWallet)

                val txReason = if (isVoluntaryLeave) "ROOM_LEAVE_REFUND" else "ROOM_REFUND"

                val tx = WalletTransaction(
                    id = txDocId,
                    uid = targetUid,
                    type = "CREDIT",
                    walletType = "PURCHASED",
                    amount = refundAmount,
                    reason = txReason,
                    referenceId = refundRefId,
                    status = "COMPLETED"
                )
                transaction.set(txDocRef, tx)
                true
            }.await()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Admin: Used during claim approval. Deducts locked winning coins from the user wallet
     * and adds a ledger transaction logging the withdrawal.
     * An empty [uid] falls back to the current user.
     *
     * Returns true on success.
     */
    suspend fun finalizeClaimApproval(
        uid: String,
        claimId: String,
        lockedAmount: Long
    ): Boolean {
        // Settles an approved claim without a transaction. The profile is read, the wallet is
        // rewritten, and a ledger entry with a fresh random id is added, so each call adds its own
        // entry.
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }

        return try {
            val profile = usersCollection.document(targetUid)
                .get().await()
                .toObject(UserProfile::class.java)
                ?: return false

            // Locked coins are clamped at zero, so 100 locked minus 150 gives 0, not -50.
            // totalBalance is recomputed as purchased plus winning plus bonus, and locked coins are
            // not part of that sum.
            val newWallet = profile.wallet.copy(
                lockedWinningCoins = maxOf(0L, profile.wallet.lockedWinningCoins - lockedAmount),
                // Winning coins itself should not decrease
                totalBalance = profile.wallet.purchasedCoins + profile.wallet.winningCoins + profile.wallet.bonusCoins
            )
            // The whole wallet map is replaced with the values computed from the earlier read.
            usersCollection.document(targetUid).update("wallet", newWallet).await()

            // Log transaction
            val txId = transactionsCollection.document().id
            // The generated id is reused so the stored id matches the document id.
            transactionsCollection.document(txId).set(
                WalletTransaction(
                    id              = txId,
                    uid             = targetUid,
                    type            = "DEBIT",
                    walletType      = "WINNING",
                    amount          = lockedAmount,
                    reason          = "WITHDRAWAL_LOCK",
                    referenceId     = "APPROVED_$claimId",
                    status          = "COMPLETED"
                )
            ).await()

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Finalizes rejection restoring amounts back to balances without calculating commissions.
     */
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    suspend fun finalizeClaimRejection(uid: String, claimId: String, lockedAmount: Long): Boolean {
        // Returns a rejected claim's locked amount to winning coins, with a plain read and update
        // like the approval path.
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }
        return try {
            // 1. Move the locked amount back into the user's winning coins
            val userSnapshot = usersCollection.document(targetUid).get().await()
            val userProfile = userSnapshot.toObject(UserProfile::class.java) ?: return false
            val wallet = userProfile.wallet

            // Example: winning 40, locked 100 and a lockedAmount of 100 give winning 140, locked 0
            // and a total 100 higher. Locked is clamped at zero, but winning rises by the full
            // lockedAmount regardless.
            val newWinning = wallet.winningCoins + lockedAmount
            val newLocked = (wallet.lockedWinningCoins - lockedAmount).coerceAtLeast(0L)
            val newTotal = wallet.purchasedCoins + newWinning + wallet.bonusCoins

            val updatedWallet = wallet.copy(
                winningCoins = newWinning,
                lockedWinningCoins = newLocked,
                totalBalance = newTotal
            )

            usersCollection.document(targetUid)
                .update("wallet", updatedWallet)
                .await()

            // 2. Write Usage Ledger Log record (restoration credit)
            val txId = transactionsCollection.document().id
            // As with approval, the entry id is fresh on every call; the reference is REJECTED_
            // followed by the claim id.
            val walletTx = WalletTransaction(
                id = txId,
                uid = targetUid,
                type = "CREDIT",
                walletType = "WINNING",
                amount = lockedAmount,
                reason = "WITHDRAWAL_REJECT_RESTORE",
                referenceId = "REJECTED_$claimId",
                status = "COMPLETED"
            )
            transactionsCollection.document(txId).set(walletTx).await()

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Writes a ledger entry for the signed-in user: a negative amount is a DEBIT, any other a
     * CREDIT; the title is kept as the entry's reason and the category as its wallet type.
     */
    suspend fun appendTransactionHistory(title: String, amount: Long, category: String, status: String) {
        // Does nothing when no user id is known. Firestore failures are not caught here and reach
        // the caller as exceptions from await.
        val targetUid = getCurrentUserId() ?: return
        val txId = transactionsCollection.document().id
        // Example: amount -25 with category WINNING gives a DEBIT of 25 on the WINNING wallet
        // type, and status pending becomes PENDING. No wallet balance changes.
        val walletTx = WalletTransaction(
            id = txId,
            uid = targetUid,
            type = if (amount < 0) "DEBIT" else "CREDIT",
            walletType = category,
            amount = kotlin.math.abs(amount),
            reason = title,
            status = status.uppercase()
        )
        transactionsCollection.document(txId).set(walletTx).await()
    }

    // Collects up to limit ranked players, plus possibly the current user, so the list can hold
    // limit + 1 entries. Users with a blank full name are left out, so it can also hold fewer.
    suspend fun getGlobalLeaderboard(limit: Long = 20L): List<PlayerInRoom> {
        val topPlayers = mutableListOf<PlayerInRoom>()
        // Firestore's orderBy leaves out documents that lack wallet.winningCoins. Any failure of
        // this query is only logged, which leaves the list empty and leads to the unordered
        // fallback.
        try {
            // Order users by winning coins, descending
            val snapshot = usersCollection
                .orderBy("wallet.winningCoins", Query.Direction.DESCENDING)
                .limit(limit)
                .get()
                .await()

            snapshot.documents.forEach { doc ->
                val user = doc.toObject(UserProfile::class.java)
                if (user != null && user.fullName.isNotBlank()) {
                    topPlayers.add(
                        PlayerInRoom(
                            uid = user.uid,
                            name = user.fullName,
                            avatarUrl = user.avatarUrl,
                            isMale = user.gender.equals("Male", ignoreCase = true),
                            score = user.wallet.winningCoins.toInt(),
                            0L
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return try {
            // If the ordered query returned nothing, fall back to an unordered fetch
            if (topPlayers.isEmpty()) {
                // The fallback runs only when the ordered pass produced nobody, including when its
                // query failed. Its score is the larger of winning coins and quizzesWon times
                // WINNER_REWARD_COINS, so a player with wins but no winning coins still ranks.
                val baseSnap = usersCollection.limit(limit).get().await()
                baseSnap.documents.forEach { doc ->
                    val user = doc.toObject(UserProfile::class.java)
                    if (user != null && user.fullName.isNotBlank()) {
                        // Score is the higher of winning coins and quizzesWon * 300
                        val scoreVal = maxOf(user.wallet.winningCoins.toInt(), (user.stats.quizzesWon * QuizRoom.WINNER_REWARD_COINS).toInt())
                        topPlayers.add(
                            PlayerInRoom(
                                uid = user.uid,
                                name = user.fullName,
                                avatarUrl = user.avatarUrl,
                                isMale = user.gender.equals("Male", ignoreCase = true),
                                score = scoreVal,
                                0L
                            )
                        )
                    }
                }
            }

            // Always ensure current signed-in user is included in leaderboard listing if available and not already present
            val currentUser = getCurrentUser()
            // getCurrentUser reads Firestore and falls back to the cache. The added entry's score
            // is winning coins only, even when the fallback scoring ranked the others.
            if (currentUser != null && currentUser.fullName.isNotBlank()) {
                val alreadyPresent = topPlayers.any { it.uid == currentUser.uid }
                if (!alreadyPresent) {
                    topPlayers.add(
                        PlayerInRoom(
                            uid = currentUser.uid,
                            name = currentUser.fullName,
                            avatarUrl = currentUser.avatarUrl,
                            isMale = currentUser.gender.equals("Male", ignoreCase = true),
                            score = currentUser.wallet.winningCoins.toInt(),
                            0L
                        )
                    )
                }
            }

            // The merged list is ordered by LeaderboardScoreComparator. An exception anywhere in
            // this second block discards the players already gathered and returns an empty list.
            topPlayers.sortedWith(LeaderboardScoreComparator())
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Claim Request History
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Real-time Flow that emits the user's claim requests ordered newest-first.
     * Filters only by uid (no orderBy in query) so no composite index is required.
     * Sorting is done client-side.
     */
    fun observeUserClaimRequests(uid: String): Flow<List<ClaimRequest>> = callbackFlow<List<ClaimRequest>> {
        // This repository, the uid and the flow's producer scope are handed to
        // collectClaimRequests. The distinctUntilChanged after it drops a list equal to the
        // previous one.
        collectClaimRequests(this@UserRepository, uid)
    }.distinctUntilChanged()
}
