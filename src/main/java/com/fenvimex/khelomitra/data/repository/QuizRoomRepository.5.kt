package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.QuizRoom
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

class QuizRoomRepository(private val roomsRef: DatabaseReference) {
    suspend fun checkAndExpirePaidRooms(userRepo: UserRepository) {
        try {
            val expiryThresholdMs = 24 * 60 * 60 * 1000L // 24 hours
            val cutoffTime = System.currentTimeMillis() - expiryThresholdMs
            val snapshot = roomsRef.get().await()

            for (child in snapshot.children) {
                try {
                    val room = child.getValue(QuizRoom::class.java) ?: continue
                    
                    if (room.roomType == "PAID" && 
                        room.status == "WAITING" && 
                        room.joinedPlayersCount == 0 && 
                        room.createdAt < cutoffTime) {
                        
                        // 1. Refund Room Creation Fee to host
                        if (room.hostUid.isNotBlank() && room.hostUid != "SYSTEM") {
                            userRepo.refundRoomCreationFee(room.hostUid, room.roomId)
                        }
                        
                        // 2. Close/Expire Room cleanly
                        try {
                            val updates = mapOf(
                                "status" to "EXPIRED",
                                "disbandedAt" to System.currentTimeMillis()
                            )
                            child.ref.updateChildren(updates).await()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun createPaidRoom(
        hostUid: String, 
        hostName: String, 
        entryFee: Long,
        maxPlayers: Int = 20,
        totalQuestions: Int = 5,
        timePerQuestion: Int = 15,
        customTitle: String = "",
        isPrivate: Boolean = false,
        password: String = ""
    ): String {
        val roomId = "ROOM_${System.currentTimeMillis() % 1_000_000}"
        val finalTitle = if (customTitle.isBlank()) "Quiz Arena #${roomId.takeLast(4)}" else customTitle
        val room = QuizRoom(
            roomId = roomId,
            roomTitle = finalTitle,
            roomType = "PAID",
            entryFee = entryFee,
            prizePool = 50,
            maxPlayers = maxPlayers,
            status = "WAITING",
            hostUid = hostUid,
            hostName = hostName,
            joinedPlayersCount = 0,
            totalQuestions = totalQuestions,
            timePerQuestionSeconds = timePerQuestion,
            startTime = System.currentTimeMillis() + (60 * 1000), // starts in 1 min for paid
            createdAt = System.currentTimeMillis(),
            isPrivate = isPrivate,
            password = password.trim()
        )
        try {
            roomsRef.child(roomId).setValue(room).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return roomId
    }

    suspend fun checkUserInRoom(roomId: String, uid: String): Boolean {
        return try {
            val snapshot = roomsRef.child(roomId).child("joinedPlayers").child(uid).get().await()
            snapshot.exists()
        } catch (e: Exception) {
            false
        }
    }
}
