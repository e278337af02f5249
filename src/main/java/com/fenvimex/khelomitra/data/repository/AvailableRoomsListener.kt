/*
 * Builds the list of joinable rooms from a rooms snapshot and sends it into the producer scope on
 * every change. Each child is first mapped to QuizRoom. If that gives null or a blank title, the
 * raw map is read field by field, with a fixed default for each field. Only rooms with status
 * WAITING, COUNTDOWN, ACTIVE or IN_PROGRESS are kept, and their joinedPlayersCount is replaced by
 * the number of children under joinedPlayers. When nothing qualifies, or the listener is
 * cancelled, the repository's defaultRooms are sent instead.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.QuizRoom
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

/**
 * Listens for changes in the list of rooms that are currently available for players to join.
 * It resolves the actual number of joined players and provides a fallback to default rooms if none are found.
 */
class AvailableRoomsListener(private val scope: ProducerScope<List<QuizRoom>>, private val repository: QuizRoomRepository) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val rooms = mutableListOf<QuizRoom>()
        for (child in snapshot.children) {
            try {
                val joinedPlayersSnapshot = child.child("joinedPlayers")
                // The count comes from the joinedPlayers children, not the stored
                // joinedPlayersCount field, so a room with three entries there reports 3 whatever
                // the field says.
                val actualJoinedCount = joinedPlayersSnapshot.childrenCount.toInt()
                
                val r = child.getValue(QuizRoom::class.java)
                // A typed room with a blank title is not dropped here. It goes to the raw-map
                // branch, which keeps it only if a title key exists.
                if (r != null && r.title.isNotBlank()) {
                    val status = r.status
                    if (status in listOf("WAITING", "COUNTDOWN", "ACTIVE", "IN_PROGRESS")) {
                        rooms.add(r.copy(joinedPlayersCount = actualJoinedCount))
                    }
                } else {
                    // Fall back to reading the raw map when the typed mapping is unusable
                    val map = child.value as? Map<*, *>
                    if (map != null && map["title"] != null) {
                        // A missing status counts as WAITING, so such a raw room is still listed.
                        val status = map["status"]?.toString() ?: "WAITING"
                        if (status in listOf("WAITING", "COUNTDOWN", "ACTIVE", "IN_PROGRESS")) {
                            val entryFeeAny = map["entryFee"]
                            // Numeric fields accept any Number, since the database may hand back
                            // Long or Double. They fall back to the default when absent or
                            // non-numeric; for example, maxPlayers stored as 20.0 becomes 20.
                            val entryFee = when (entryFeeAny) {
                                is Number -> entryFeeAny.toLong()
                                else -> 0L
                            }
                            val minPurchasedCoinPctAny = map["minPurchasedCoinPct"]
                            val minPurchasedCoinPct = when (minPurchasedCoinPctAny) {
                                is Number -> minPurchasedCoinPctAny.toInt()
                                else -> 50
                            }
                            val maxPlayersAny = map["maxPlayers"]
                            val maxPlayers = when (maxPlayersAny) {
                                is Number -> maxPlayersAny.toInt()
                                else -> 50
                            }
                            val totalQuestionsAny = map["totalQuestions"]
                            val totalQuestions = when (totalQuestionsAny) {
                                is Number -> totalQuestionsAny.toInt()
                                else -> 5
                            }
                            val timePerQuestionAny = map["timePerQuestion"]
                            val timePerQuestion = when (timePerQuestionAny) {
                                is Number -> timePerQuestionAny.toInt()
                                else -> 15
                            }
                            val createdAtAny = map["createdAt"]
                            // A missing createdAt is stamped with the current time, so the room
                            // looks freshly created.
                            val createdAt = when (createdAtAny) {
                                is Number -> createdAtAny.toLong()
                                else -> System.currentTimeMillis()
                            }
                            
                            rooms.add(
                                QuizRoom(
                                    roomId = map["roomId"]?.toString() ?: child.key ?: "",
                                    title = map["title"]?.toString() ?: "",
                                    roomType = map["roomType"]?.toString() ?: "PRACTICE",
                                    entryFee = entryFee,
                                    minPurchasedCoinPct = minPurchasedCoinPct,
                                    maxPlayers = maxPlayers,
                                    status = status,
                                    hostUid = map["hostUid"]?.toString() ?: "SYSTEM",
                                    hostName = map["hostName"]?.toString() ?: "Quiz Master",
                                    joinedPlayersCount = actualJoinedCount,
                                    totalQuestions = totalQuestions,
                                    timePerQuestion = timePerQuestion,
                                    createdAt = createdAt
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception on one child is logged and only that child is skipped; the loop
                // carries on with the rest.
                e.printStackTrace()
            }
        }
        // For example, a snapshot whose rooms are all COMPLETED adds nothing to rooms, so
        // defaultRooms are sent.
        val result = if (rooms.isNotEmpty()) {
            rooms
        } else {
            repository.defaultRooms
        }
        scope.trySend(result)
    }

    override fun onCancelled(error: DatabaseError) {
        // Cancellation also sends defaultRooms rather than an empty list.
        scope.trySend(repository.defaultRooms)
    }
}
