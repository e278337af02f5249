package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.tasks.await

class QuizRoomRepository {

    private val database = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example")
    private val roomsRef: DatabaseReference = database.getReference("rooms")

    suspend fun joinRoomLobby(roomId: String, player: PlayerInRoom): Boolean {
        return try {
            val playerRef = roomsRef.child(roomId).child("joinedPlayers").child(player.uid)
            // Writing isDisconnected = false clears a flag that a previous session's onDisconnect
            // may have left behind.
            playerRef.setValue(player.copy(isDisconnected = false)).await()

            // Flag the player as disconnected if the connection drops
            playerRef.onDisconnect().updateChildren(mapOf("isDisconnected" to true))

            // Update count and check for countdown trigger
            val snap = roomsRef.child(roomId).child("joinedPlayers").get().await()
            // The count is read back after our own write, so it includes this player and any
            // players flagged as disconnected.
            val count = snap.childrenCount.toInt()
            roomsRef.child(roomId).child("joinedPlayersCount").setValue(count).await()

            // Check if we just hit maxPlayers
            val roomSnap = roomsRef.child(roomId).get().await()
            // A room without maxPlayers is treated as holding 50.
            val maxPlayers = roomSnap.child("maxPlayers").getValue(Int::class.java) ?: 50
            if (count >= maxPlayers && maxPlayers > 0) {
                val currentCountdown = roomSnap.child("countdownEndTime").getValue(Long::class.java) ?: 0L
                // The countdown only starts when none is running, so later joins never push back
                // the end time.
                if (currentCountdown <= 0L) {
                    // The end time comes from this device's clock, 30 s ahead; for example, 1000
                    // becomes 31000.
                    val countdownEnd = System.currentTimeMillis() + 30000L
                    val updates = mapOf<String, Any>(
                        "countdownEndTime" to countdownEnd,
                        "status" to "COUNTDOWN"
                    )
                    roomsRef.child(roomId).updateChildren(updates).await()
                }
            }
            true
        } catch (e: Exception) {
            // Writes that already succeeded stay in place when false is returned.
            false
        }
    }

    suspend fun leaveRoomLobby(roomId: String, uid: String) {
        try {
            val playerRef = roomsRef.child(roomId).child("joinedPlayers").child(uid)
            // Cancel first, or the pending update would recreate the removed node on disconnect.
            playerRef.onDisconnect().cancel()
            playerRef.removeValue().await()
            
            // Update count and check if we dropped below maxPlayers
            val snap = roomsRef.child(roomId).child("joinedPlayers").get().await()
            val count = snap.childrenCount.toInt()
            roomsRef.child(roomId).child("joinedPlayersCount").setValue(count).await()

            val roomSnap = roomsRef.child(roomId).get().await()
            val maxPlayers = roomSnap.child("maxPlayers").getValue(Int::class.java) ?: 50
            if (count < maxPlayers) {
                val currentStatus = roomSnap.child("status").getValue(String::class.java) ?: "WAITING"
                val updates = mutableMapOf<String, Any>("countdownEndTime" to 0L)
                // Other statuses are kept, but countdownEndTime is still reset to 0.
                if (currentStatus == "COUNTDOWN") updates["status"] = "WAITING"
                roomsRef.child(roomId).updateChildren(updates).await()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun updateRoomStatus(roomId: String, status: String) {
        try {
            val updates = mutableMapOf<String, Any>(
                "status" to status
            )
            if (status in listOf("ACTIVE", "IN_PROGRESS", "COMPLETED", "DISBANDED", "EXPIRED")) {
                updates["countdownEndTime"] = 0L // Reset timer
            }
            roomsRef.child(roomId).updateChildren(updates).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
