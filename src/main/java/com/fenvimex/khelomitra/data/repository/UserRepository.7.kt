package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

// Coin operations that refund room creation fees, credit host rewards and refund room entry fees
// through Firestore transactions. Each operation writes a transaction document with a fixed id,
// so a repeated call finds it and does not credit the coins twice.
class UserRepository(
    private val firestore: FirebaseFirestore
) {
    private val usersCollection: CollectionReference = firestore.collection("users")
    private val transactionsCollection: CollectionReference = firestore.collection("wallet_transactions")

    suspend fun refundRoomCreationFee(uid: String, roomId: String): Boolean {
        val targetUid = if (uid.isEmpty()) getCurrentUserId() ?: return false else uid
        val CREATE_FEE = 5L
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

                val newPurchased = currentWallet.purchasedCoins + CREATE_FEE
                val newTotal = currentWallet.winningCoins + newPurchased + currentWallet.bonusCoins
                val updatedWallet = currentWallet.copy(
                    purchasedCoins = newPurchased,
                    totalCoins = newTotal
                )
                transaction.update(userDocRef, "wallet", updatedWallet)

                val tx = WalletTransaction(
                    transactionId = txDocId,
                    uid = targetUid,
                    type = "CREDIT",
                    category = "PURCHASED",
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
        val REWARD_AMOUNT = 10L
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

                val newPurchased = currentWallet.purchasedCoins + REWARD_AMOUNT
                val newTotal = currentWallet.winningCoins + newPurchased + currentWallet.bonusCoins
                val updatedWallet = currentWallet.copy(
                    purchasedCoins = newPurchased,
                    totalCoins = newTotal
                )
                transaction.update(userDocRef, "wallet", updatedWallet)

                val tx = WalletTransaction(
                    transactionId = txDocId,
                    uid = targetUid,
                    type = "CREDIT",
                    category = "PURCHASED",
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
        if (refundAmount <= 0L) return true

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
                    totalCoins = newTotal
                )
                transaction.update(userDocRef, "wallet", updatedWallet)

                val txReason = if (isVoluntaryLeave) "ROOM_LEAVE_REFUND" else "ROOM_REFUND"

                val tx = WalletTransaction(
                    transactionId = txDocId,
                    uid = targetUid,
                    type = "CREDIT",
                    category = "PURCHASED",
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
}
