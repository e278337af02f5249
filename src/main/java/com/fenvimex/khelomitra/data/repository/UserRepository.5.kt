package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.ClaimRequest
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class UserRepository {
    private val firestore = FirebaseFirestore.getInstance()
    private val usersCollection = firestore.collection("users")
    private val transactionsCollection = firestore.collection("wallet_transactions")

    /**
     * Creates a ClaimRequest document in Firestore, locks requested winning coins from the user wallet.
     */
    suspend fun submitClaimRequest(
        uid: String,
        mobileNumber: String,
        requestedCoins: Long
    ): Pair<Boolean, String> {
        val userId = uid.ifEmpty { getCurrentUserId() ?: return Pair(false, "User not found") }
        // Zero and negative amounts are rejected before any Firestore access.
        if (requestedCoins <= 0) return Pair(false, "Invalid amount")

        return try {
            val userRef = usersCollection.document(userId)
            val claimRequestsCollection = firestore.collection("claim_requests")
            // Ids are made outside the transaction so that if Firestore reruns the block on
            // contention, every attempt writes the same claim and transaction documents.
            val claimId = claimRequestsCollection.document().id
            val txId = transactionsCollection.document().id

            // The block returns null on success, or a failure pair that commits no writes.
            val failure = firestore.runTransaction<Pair<Boolean, String>?> { tx ->
            val userDoc = tx.get(userRef)
            val userProfile = userDoc.toObject(UserProfile::class.java)
                ?: return@runTransaction Pair(false, "Profile not found")
            val wallet = userProfile.wallet

            // The balance is read and checked inside the transaction, so two concurrent claims
            // cannot both spend the same winning coins.
            if (wallet.winningCoins < requestedCoins) {
                return@runTransaction Pair(false, "Insufficient Winning Coins! Available: ${wallet.winningCoins}")
            }

            // Lock coins and update totals
            val updatedWinning = wallet.winningCoins - requestedCoins
            val updatedLocked = wallet.lockedWinningCoins + requestedCoins
            // Locked coins are left out of the total. For example, purchased 100, winning 50,
            // bonus 10 and a request of 20 gives winning 30 and total 140.
            val updatedTotal = wallet.purchasedCoins + updatedWinning + wallet.bonusCoins

            val updatedWallet = wallet.copy(
                winningCoins = updatedWinning,
                lockedWinningCoins = updatedLocked,
                totalCoins = updatedTotal
            )

            // This replaces the whole wallet map.
            tx.update(userRef, "wallet", updatedWallet)

            // Create Claim Request
            val claimRequest = ClaimRequest(
                claimId = claimId,
                uid = userId,
                mobileNumber = mobileNumber,
                requestedCoins = requestedCoins,
                status = "PENDING",
                requestedAt = System.currentTimeMillis()
            )

            tx.set(claimRequestsCollection.document(claimId), claimRequest)

            // Log transaction
            val transaction = WalletTransaction(
                transactionId = txId,
                uid = userId,
                type = "LOCK",
                coinType = "WINNING",
                amount = requestedCoins,
                source = "WITHDRAWAL_LOCK",
                referenceId = claimId,
                status = "PENDING"
            )
            tx.set(transactionsCollection.document(txId), transaction)
            null
            }.await()

            failure ?: Pair(true, "Claim request submitted successfully!")
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, e.localizedMessage ?: "Failed to submit claim request")
        }
    }

}
