package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class UserRepository {
    private val db = FirebaseFirestore.getInstance()
    private val usersCollection = db.collection("users")
    private val transactionsCollection = db.collection("transactions")

    suspend fun isUsernameAvailable(
        username: String,
        currentUid: String?
    ): Boolean {
        return try {
            withTimeoutOrNull(2000L) {
                val query = usersCollection
                    .whereEqualTo("username", username.trim().lowercase())
                    .get()
                    .await()

                if (query.isEmpty) {
                    true
                } else {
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
            val newTotal = newPurchased + wallet.winningCoins + wallet.bonusCoins

            val newWallet = wallet.copy(
                purchasedCoins = newPurchased,
                totalCoins = newTotal
            )

            userDocRef.update("wallet", newWallet).await()

            // Record ledger transaction
            val txId = transactionsCollection.document().id
            val newTx = WalletTransaction(
                txId = txId,
                userId = userId,
                type = "CREDIT",
                walletCategory = "PURCHASED",
                amount = amount,
                source = "COIN_PURCHASE",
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

}
