package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.RoomWinner
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

class QuizRoomRepository(
    private val roomsRef: DatabaseReference
) {

    /**
     * Finishes a room: practice rooms are reset to wait for the next round,
     * other rooms reward the host and winners once and are marked as completed.
     */
    suspend fun completeRoom(
        roomId: String,
        winners: List<RoomWinner>,
        userRepo: UserRepository? = null
    ) {
        try {
            val topWinner = winners.firstOrNull()
            
            // Check room type to determine if we wipe it or mark as completed
            val roomSnap = roomsRef.child(roomId).get().await()
            val room = roomSnap.getValue(QuizRoom::class.java)
            val type = room?.roomType ?: "PRACTICE"

            if (type.equals("PRACTICE", ignoreCase = true)) {
                // ── Practice rooms restart 30 minutes later ──
                val next30Min = System.currentTimeMillis() + (30 * 60 * 1000)
                val resetUpdates = mapOf(
                    "status" to "WAITING",
                    "completedAt" to System.currentTimeMillis(),
                    "winnerName" to (topWinner?.name ?: ""),
                    "winnerUid" to (topWinner?.uid ?: ""),
                    "joinedPlayersCount" to 0,
                    "startTime" to next30Min
                )
                roomsRef.child(roomId).updateChildren(resetUpdates).await()
                return
            }

            // ── Normal match logic ──
            if (room?.status == "COMPLETED") return
            if (room?.winnersRewarded == true) return

            roomsRef.child(roomId).child("winnersRewarded").setValue(true).await()

            // 🎁 Host reward — check hostRewarded flag to prevent double-pay
            val hostAlreadyRewarded = room?.hostRewarded == true
            val hostUid = room?.hostUid ?: ""
            if (!hostAlreadyRewarded && hostUid.isNotBlank() && hostUid != "SYSTEM" && userRepo != null) {
                try {
                    userRepo.creditHostReward(hostUid, roomId)
                } catch (e: Exception) { e.printStackTrace() }
            }

            // Credit all winners
            if (userRepo != null) {
                winners.forEach { winner ->
                    try {
                        userRepo.creditQuizWin(
                            uid = winner.uid,
                            roomId = roomId,
                            rewardCoins = winner.rewardCoins
                        )
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }

            // Save completion metadata
            val updates = mapOf(
                "status" to "COMPLETED",
                "completedAt" to System.currentTimeMillis(),
                "winnerName" to (topWinner?.name ?: ""),
                "winnerUid" to (topWinner?.uid ?: ""),
                "hostRewarded" to true,
                "winnersRewarded" to true
            )
            roomsRef.child(roomId).updateChildren(updates).await()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
