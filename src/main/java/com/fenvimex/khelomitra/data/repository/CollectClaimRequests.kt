/*
 * Streams one user's claim requests from a Firestore query into the producer channel, each
 * snapshot sent as a list sorted by descending timestamp.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.ClaimRequest
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<List<ClaimRequest>>.collectClaimRequests(
    repository: UserRepository,
    uid: String,
) {
    val currentUid = uid.ifEmpty { repository.getCurrentUserId().orEmpty() }
    // With no uid from either source, send one empty list and close.
    if (currentUid.isBlank()) {
        trySend(emptyList())
        close()
        return
    }

    val registration = repository.firestore.collection("claim_requests")
        .whereEqualTo("uid", currentUid)
        .addSnapshotListener { snapshot, error ->
            if (error != null) {
                // An error sends an empty list but leaves the channel open.
                trySend(emptyList())
                return@addSnapshotListener
            }

            trySend(
                snapshot?.documents.orEmpty()
                    .mapNotNull { it.toObject(ClaimRequest::class.java) }
                    .sortedWith(ClaimRequestTimestampComparator())
            )
        }

    // Removes the listener once the channel closes or is cancelled.
    awaitClose { registration.remove() }
}
