package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.ClaimRequest
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await

class UserRepository {
    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    private val usersCollection = firestore.collection("users")
    private val transactionsCollection = firestore.collection("wallet_transactions")
    private val claimRequestsCollection = firestore.collection("claim_requests")

    /**
     * Finalizes rejection restoring amounts back to balances without calculating commissions.
     */
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    suspend fun finalizeClaimRejection(uid: String, claimId: String, lockedAmount: Long): Boolean {
        val targetUid = uid.ifEmpty { getCurrentUserId() ?: return false }
        return try {
            // 1. Move the locked amount back into the user's winning coins
            val userSnapshot = usersCollection.document(targetUid).get().await()
            val userProfile = userSnapshot.toObject(UserProfile::class.java) ?: return false
            val wallet = userProfile.wallet

            val newWinning = wallet.winningCoins + lockedAmount
            val newLocked = (wallet.lockedWinningCoins - lockedAmount).coerceAtLeast(0L)
            val newTotal = wallet.purchasedCoins + newWinning + wallet.bonusCoins

            val updatedWallet = wallet.copy(
                winningCoins = newWinning,
                lockedWinningCoins = newLocked,
                totalCoins = newTotal
            )

            usersCollection.document(targetUid)
                .update("wallet", updatedWallet)
                .await()

            // 2. Write Usage Ledger Log record (restoration credit)
            val txId = transactionsCollection.document().id
            val walletTx = WalletTransaction(
                id = txId,
                userId = targetUid,
                type = "CREDIT",
                coinType = "WINNING",
                amount = lockedAmount,
                source = "WITHDRAWAL_LOCK",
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

    suspend fun getGlobalLeaderboard(limit: Long = 20L): List<PlayerInRoom> {
        val topPlayers = mutableListOf<PlayerInRoom>()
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
                            displayName = user.fullName,
                            profilePictureUrl = user.avatarUrl,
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
                val baseSnap = usersCollection.limit(limit).get().await()
                baseSnap.documents.forEach { doc ->
                    val user = doc.toObject(UserProfile::class.java)
                    if (user != null && user.fullName.isNotBlank()) {
                        // Score is the higher of winning coins and quizzesWon * 300
                        val scoreVal = maxOf(user.wallet.winningCoins.toInt(), (user.stats.quizzesWon * 300).toInt())
                        topPlayers.add(
                            PlayerInRoom(
                                uid = user.uid,
                                displayName = user.fullName,
                                profilePictureUrl = user.avatarUrl,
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
            if (currentUser != null && currentUser.fullName.isNotBlank()) {
                val alreadyPresent = topPlayers.any { it.uid == currentUser.uid }
                if (!alreadyPresent) {
                    topPlayers.add(
                        PlayerInRoom(
                            uid = currentUser.uid,
                            displayName = currentUser.fullName,
                            profilePictureUrl = currentUser.avatarUrl,
                            isMale = currentUser.gender.equals("Male", ignoreCase = true),
                            score = currentUser.wallet.winningCoins.toInt(),
                            0L
                        )
                    )
                }
            }

            topPlayers.sortedByDescending { it.score }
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
     * Filters only by userId (no orderBy in query) so no composite index is required.
     * Sorting is done client-side.
     */
    fun observeUserClaimRequests(uid: String): Flow<List<ClaimRequest>> = callbackFlow {
        val registration = claimRequestsCollection
            .whereEqualTo("userId", uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    error.printStackTrace()
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val list = snapshot?.documents?.mapNotNull {
                    it.toObject(ClaimRequest::class.java)
                } ?: emptyList()
                // Sort newest-first client-side (avoids composite index requirement)
                trySend(list.sortedByDescending { it.createdAt })
            }
        awaitClose { registration.remove() }
    }.distinctUntilChanged()
}
