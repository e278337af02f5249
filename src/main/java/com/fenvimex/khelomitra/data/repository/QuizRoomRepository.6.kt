package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.tasks.await

// Room lookup, password checks, recording a player's answer, and connection
// status changes for players in a quiz room.
class QuizRoomRepository {
    private val roomsRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("rooms")

    suspend fun getRoomById(roomId: String): QuizRoom? {
        return try {
            // Trim the input and make sure it carries the ROOM_ prefix
            val cleanRoomId = roomId.trim()
            val fixedId = if (cleanRoomId.uppercase().startsWith("ROOM_")) {
                cleanRoomId.uppercase()
            } else {
                "ROOM_$cleanRoomId"
            }
            val snap = roomsRef.child(fixedId).get().await()
            if (snap.exists()) {
                snap.getValue(QuizRoom::class.java)
            } else {
                // Fallback: try with original raw roomId just in case
                val rawSnap = roomsRef.child(cleanRoomId).get().await()
                rawSnap.getValue(QuizRoom::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun verifyRoomPassword(roomId: String, enteredPassword: String): Boolean {
        try {
            val room = getRoomById(roomId) ?: return false
            if (!room.isPrivate) return true
            return room.password == enteredPassword.trim()
        } catch (e: Exception) {
            return false
        }
    }

    suspend fun submitPlayerAnswer(roomId: String, uid: String, isCorrect: Boolean, responseTimeMs: Long) {
        try {
            val playerRef = roomsRef.child(roomId).child("joinedPlayers").child(uid)
            val snapshot = playerRef.get().await()
            val player = snapshot.getValue(PlayerInRoom::class.java)
            if (player != null) {
                val newScore = if (isCorrect) player.score + 10 else player.score
                val newTime = player.responseTimeMs + responseTimeMs
                playerRef.setValue(
                    player.copy(
                        score = newScore,
                        responseTimeMs = newTime
                    )
                ).await()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun markPlayerDisconnected(roomId: String, uid: String) {
        try {
            roomsRef.child(roomId).child("joinedPlayers").child(uid).child("isDisconnected").setValue(true).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun markPlayerReconnected(roomId: String, uid: String) {
        try {
            roomsRef.child(roomId).child("joinedPlayers").child(uid).child("isDisconnected").setValue(false).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
