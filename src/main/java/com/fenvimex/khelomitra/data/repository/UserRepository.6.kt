package com.fenvimex.khelomitra.data.repository

import android.content.Context
import com.fenvimex.khelomitra.data.model.DailyPractice
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await

class UserRepository(
    private val context: Context,
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore
) {

    private val usersCollection = firestore.collection("users")
    private val transactionsCollection = firestore.collection("transactions")

    /**
     * Observes the transaction ledger for a specific user in real time.
     */
    fun observeUserTransactions(uid: String): Flow<List<WalletTransaction>> = callbackFlow {
        val listener = transactionsCollection
            .whereEqualTo("uid", uid)
            .addSnapshotListener { snap, error ->
                if (error != null) {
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
                val sorted = list.sortedByDescending { it.timestamp }
                trySend(sorted)
            }
        awaitClose { listener.remove() }
    }.distinctUntilChanged()

    /**
     * Checks and increments daily practice play count.
     * Returns false if the user has no plays left today or no user is found, true otherwise.
     */
    suspend fun checkAndIncrementPracticePlay(uid: String): Boolean {
        val targetUid = if (uid.isEmpty()) getCurrentUserId() ?: return false else uid
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        val cachedUser = getCachedUserProfile()
        val currentDp = cachedUser?.dailyPractice ?: DailyPractice()
        
        val playsUsed = if (currentDp.date == todayStr) currentDp.playsUsed else 0
        if (playsUsed >= 2) {
            return false // used up for today
        }
        
        val updatedPlays = playsUsed + 1
        
        // update local cache directly
        getPrefs()?.edit()?.let { editor ->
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
            val updatedDp = mapOf(
                "dailyPractice.date" to todayStr,
                "dailyPractice.playsUsed" to updatedPlays
            )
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
        val purchasedRequired = (entryFee * 50 + 99) / 100 // 50% ceiling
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
        val targetUid = if (uid.isEmpty()) getCurrentUserId() ?: return Pair(false, "User not found") else uid
        val fee = 5L // 5 purchased coins fee
        val txId = "tx_host_fee_${targetUid}_$roomId"
        
        val txDocRef = transactionsCollection.document(txId)
        val userDocRef = usersCollection.document(targetUid)

        return try {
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
                    totalCoins = nextTotal
                )

                transaction.update(userDocRef, "wallet", updatedWallet)

                // Log Host fee deduction transaction ledger
                val deduction = WalletTransaction(
                    txId = txId,
                    uid = targetUid,
                    type = "DEBIT",
                    category = "PURCHASED",
                    amount = fee,
                    source = "ROOM_HOST_FEE",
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

}
