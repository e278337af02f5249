package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlin.math.min

// This file is an excerpt of the class UserRepository. It holds the paid-room debit and the
// quiz-win credit, each run as a Firestore transaction. Members used here but declared in
// other parts of the class:
//   fun getCurrentUserId(): String?
class UserRepository {
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val usersCollection = firestore.collection("users")
    private val transactionsCollection = firestore.collection("transactions")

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
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }
        if (entryFee <= 0) return true // Free room, nothing to deduct

        val txDocId = "tx_entry_${targetUid}_$roomId"
        val txDocRef = transactionsCollection.document(txDocId)
        val userDocRef = usersCollection.document(targetUid)

        return try {
            firestore.runTransaction { transaction ->
                // 1. Prevent double charge
                val existingTx = transaction.get(txDocRef)
                if (existingTx.exists()) {
                    return@runTransaction true // Already charged
                }

                val userSnap = transaction.get(userDocRef)
                val profile = userSnap.toObject(UserProfile::class.java) ?: return@runTransaction false

                var wallet = profile.wallet

                // 50% entry fee split calculations
                var minPurchasedRequired = (entryFee * 50 + 99) / 100
                val totalAvailableLiquidity = wallet.purchasedCoins + wallet.winningCoins

                // If user doesn't have enough money, block room entry immediately
                if (wallet.purchasedCoins < minPurchasedRequired || totalAvailableLiquidity < entryFee) {
                    return@runTransaction false
                }

                // Deduction Waterfall Strategy Execution
                val remainingToDeduct = entryFee - minPurchasedRequired

                // Step A: Deduct winning coins first up to the remaining 50%
                val winningDeduction = min(wallet.winningCoins, remainingToDeduct)
                val additionalPurchasedDeduction = remainingToDeduct - winningDeduction

                val totalPurchasedDeduction = minPurchasedRequired + additionalPurchasedDeduction

                val updatedPurchased = wallet.purchasedCoins - totalPurchasedDeduction
                val updatedWinning = wallet.winningCoins - winningDeduction
                val updatedTotalCoins = updatedPurchased + updatedWinning + wallet.bonusCoins

                // Create updated wallet object
                val updatedWallet = wallet.copy(
                    purchasedCoins = updatedPurchased,
                    winningCoins = updatedWinning,
                    totalCoins = updatedTotalCoins
                )

                // Update database user doc
                transaction.update(userDocRef, "wallet", updatedWallet)

                // Write to ledger
                val tx = WalletTransaction(
                    txId = txDocId,
                    uid = targetUid,
                    type = "DEBIT",
                    category = "PURCHASED",
                    amount = entryFee,
                    source = "ROOM_ENTRY",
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
     * Credits winning coins prize to user's wallet.
     * Updates both WalletTransaction ledger and UserProfile stats statistics atomically.
     */
    suspend fun creditQuizWin(
        uid: String,
        roomId: String,
        rewardAmount: Long = 300L
    ): Boolean {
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
                val updatedWinning = wallet.winningCoins + rewardAmount
                val updatedTotalCoins = wallet.purchasedCoins + updatedWinning + wallet.bonusCoins

                // Create updated wallet object
                val updatedWallet = wallet.copy(
                    winningCoins = updatedWinning,
                    totalCoins = updatedTotalCoins
                )

                // Create updated stats
                val stats = profile.stats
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
                    txId = txDocId,
                    uid = targetUid,
                    type = "CREDIT",
                    category = "WINNING",
                    amount = rewardAmount,
                    source = "QUIZ_WIN",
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
}
