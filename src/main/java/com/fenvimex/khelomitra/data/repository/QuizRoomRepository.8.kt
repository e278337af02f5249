package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.ClaimRequest
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

// This file shows part of the QuizRoomRepository class. This part handles claim approval and
// rejection, and reading and saving the free-room configuration.
// Listed members used here, declared in other parts:
//   suspend fun saveDailyRewardConfig(day1: Int, day2: Int, day3: Int, day4: Int, day5: Int, saturdayOverride: Int = -1, sundayOverride: Int = -1)
class QuizRoomRepository {
    // Configuration and Database Paths
    private val configRef: CollectionReference = FirebaseFirestore.getInstance().collection("config")
    private val claimsRef: CollectionReference = FirebaseFirestore.getInstance().collection("claims")

    /**
     * Finalizes a claim request through the user repository and marks it as APPROVED.
     */
    suspend fun approveClaim(claimId: String, userRepo: UserRepository) {
        // The user repository step runs before the status update; if the update then throws, the
        // exception is only printed, so the status stays as it was and the caller is not told.
        try {
            val claimDoc = claimsRef.document(claimId).get().await()
            // A missing claim document, or one that cannot be read as ClaimRequest, ends the call
            // quietly with nothing changed.
            val claim = claimDoc.toObject(ClaimRequest::class.java) ?: return
            
            // Finalize the approval via user repository
            userRepo.finalizeClaimApproval(claim.uid, claimId, claim.requestedCoins)
            
            // Update claim metadata to approved
            claimsRef.document(claimId).update(mapOf(
                "status" to "APPROVED",
                "approvedAt" to System.currentTimeMillis()
            )).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finalizes a claim rejection through the user repository and marks the claim as REJECTED with the given reason.
     */
    suspend fun rejectClaim(claimId: String, reason: String, userRepo: UserRepository) {
        // Same order as approveClaim: the user repository step runs first, then the claim is
        // marked REJECTED with the reason and a device-clock timestamp.
        try {
            val claimDoc = claimsRef.document(claimId).get().await()
            val claim = claimDoc.toObject(ClaimRequest::class.java) ?: return
            
            // Finalize the rejection via user repository
            userRepo.finalizeClaimRejection(claim.uid, claimId, claim.requestedCoins)
            
            // Update claim metadata to rejected
            claimsRef.document(claimId).update(mapOf(
                "status" to "REJECTED",
                "adminRemarks" to reason,
                "rejectedAt" to System.currentTimeMillis()
            )).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the global free-room configuration.
     */
    suspend fun saveFreeRoomConfig(freeRoomsPerDay: Int, scheduleIntervalMinutes: Int, dailyResetHour: Int, dailyResetMinute: Int) {
        try {
            // The timezone is always written as Asia/Kolkata, whatever the caller passes.
            val config = mapOf(
                "freeRoomsPerDay" to freeRoomsPerDay,
                "scheduleIntervalMinutes" to scheduleIntervalMinutes,
                "dailyResetHour" to dailyResetHour,
                "dailyResetMinute" to dailyResetMinute,
                "timezone" to "Asia/Kolkata",
                "updatedAt" to System.currentTimeMillis()
            )
            // set without merge replaces the whole document, so any field not in this map is
            // dropped.
            configRef.document("freeRoom").set(config).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches global configuration parameters for scheduled free-rooms.
     */
    suspend fun getFreeRoomConfig(): Map<String, Any> {
        return try {
            val doc = configRef.document("freeRoom").get().await()
            // data is null when the document does not exist. Numbers read back from Firestore
            // arrive as Long, while these defaults are Int.
            doc.data ?: mapOf(
                "freeRoomsPerDay" to 5,
                "scheduleIntervalMinutes" to 30,
                "dailyResetHour" to 0,
                "dailyResetMinute" to 0
            )
        } catch (e: Exception) {
            // Any read failure falls back to the same defaults, so callers cannot tell a failed
            // read from a missing document.
            mapOf(
                "freeRoomsPerDay" to 5,
                "scheduleIntervalMinutes" to 30,
                "dailyResetHour" to 0,
                "dailyResetMinute" to 0
            )
        }
    }
}
