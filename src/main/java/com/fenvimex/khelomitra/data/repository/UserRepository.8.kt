package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.firestore.CollectionReference
import kotlinx.coroutines.tasks.await

class UserRepository(
    private val usersCollection: CollectionReference,
    private val transactionsCollection: CollectionReference
) {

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
        // Returns false when uid is empty and no current user id is available.
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }

        return try {
            // A missing document, or one that doesn't map to UserProfile, returns false before
            // anything is written.
            val profile = usersCollection.document(targetUid)
                .get().await()
                .toObject(UserProfile::class.java)
                ?: return false

            // Locked coins are clamped at zero, so 100 locked minus 150 gives 0, not -50.
            // totalCoins is recomputed as purchased plus winning plus bonus, and locked coins are
            // not part of that sum.
            val newWallet = profile.wallet.copy(
                lockedWinningCoins = maxOf(0L, profile.wallet.lockedWinningCoins - lockedAmount),
                // Winning coins itself should not decrease
                totalCoins = profile.wallet.purchasedCoins + profile.wallet.winningCoins + profile.wallet.bonusCoins
            )
            usersCollection.document(targetUid).update("wallet", newWallet).await()

            // Log transaction
            val txId = transactionsCollection.document().id
            // The generated id is reused so the stored transactionId matches the document id.
            transactionsCollection.document(txId).set(
                WalletTransaction(
                    transactionId   = txId,
                    userId          = targetUid,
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
}
