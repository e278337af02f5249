package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.tasks.await

class QuizRoomRepository {

    private val roomsRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("quiz_rooms")

    // Disbands a room: reads the room and its joined players, refunds entry fees and the host's
    // creation fee, then marks the room as disbanded and clears its joined players.
    suspend fun disbandRoom(roomId: String, userRepo: UserRepository, reason: String) {
        try {
            // 1. Read room details
            val roomSnap = roomsRef.child(roomId).get().await()
            val room = roomSnap.getValue(QuizRoom::class.java) ?: return
            val entryFee = room.entryFee

            // 2. Fetch all current players
            val playersSnap = roomsRef.child(roomId).child("joinedPlayers").get().await()
            val playerUids = playersSnap.children.mapNotNull { it.getValue(PlayerInRoom::class.java)?.uid }

            // 3. Refund players
            if (entryFee > 0) {
                playerUids.forEach { uid ->
                    try {
                        userRepo.refundEntryFee(uid, roomId, entryFee)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // 4. Return room creation fee to Host
            val hostUid = room.hostUid
            if (hostUid.isNotBlank() && hostUid != "SYSTEM") {
                try {
                    userRepo.refundRoomCreationFee(hostUid, roomId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // 5. Mark as disbanded
            val updates = mapOf(
                "status" to "DISBANDED",
                "disbandedAt" to System.currentTimeMillis()
            )
            roomsRef.child(roomId).updateChildren(updates).await()
            
            // 6. Clear joined players and reset their count
            roomsRef.child(roomId).child("joinedPlayers").removeValue().await()
            roomsRef.child(roomId).child("joinedPlayersCount").setValue(0).await()
            
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
