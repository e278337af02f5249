/*
 * Keeps the quiz game's room, question, claim and configuration data in Firebase, with rooms and
 * question pools in the Realtime Database and claim requests, admin questions and config documents
 * in Firestore. The observe functions wrap database listeners in callbackFlow and detach them when
 * the collector stops. Lobby join and leave recount the joined players after each write and move
 * the room between WAITING and COUNTDOWN from that count. Completing, disbanding and expiring a
 * room read the room first, then credit or refund coins through a UserRepository the caller passes
 * in. Question lookup falls back from the room's own pool to the shared General pool and then to
 * the in-memory banks declared here.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.ClaimRequest
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.RoomWinner
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await

/**
 * Both handles default to the process-wide Firebase instances, and every reference below is built
 * from them when the object is created.
 */
class QuizRoomRepository(
    private val rtdb: FirebaseDatabase = FirebaseDatabase.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    // RTDB references
    private val roomsRef: DatabaseReference = rtdb.getReference("rooms")
    /**
     * Question pools live at questions/<PAID or PRACTICE>/<room name>/<id>, with a shared pool at
     * questions/General/<id>; getQuestionsForRoom reads both levels and saveAdminQuestion writes
     * the shared one.
     */
    private val questionsRef: DatabaseReference = rtdb.getReference("questions")

    // Firestore references
    private val configRef: CollectionReference = firestore.collection("config")
    /**
     * Claim documents here are streamed by the two claim observers and have their status rewritten
     * by approveClaim and rejectClaim.
     */
    private val claimsRef: CollectionReference = firestore.collection("claim_requests")

    // Shared default questions
    val defaultGkQuestions = listOf(
        Question("gk_1", "What is the capital of India?", listOf("Mumbai", "New Delhi", "Kolkata", "Chennai"), 1),
        Question("gk_2", "Which planet is known as the Red Planet?", listOf("Venus", "Mars", "Jupiter", "Saturn"), 1),
        Question("gk_3", "Who is known as the Father of the Indian Constitution?", listOf("Mahatma Gandhi", "Dr. B.R. Ambedkar", "Jawaharlal Nehru", "Sardar Patel"), 1),
        Question("gk_4", "Which is the longest river in India?", listOf("Ganga", "Godavari", "Yamuna", "Brahmaputra"), 0),
        Question("gk_5", "What is the national animal of India?", listOf("Lion", "Elephant", "Royal Bengal Tiger", "Leopard"), 2)
    )

    /**
     * getQuestionsForRoom picks this bank, or the Bollywood one below, only when the database
     * yields no questions and the room name contains the matching word, ignoring case.
     */
    val defaultCricketQuestions = listOf(
        Question("cric_1", "Who scored the first double century in Men's ODI cricket?", listOf("Virender Sehwag", "Sachin Tendulkar", "Rohit Sharma", "Chris Gayle"), 1),
        Question("cric_2", "Which country won the inaugural ICC T20 World Cup in 2007?", listOf("Pakistan", "India", "Australia", "South Africa"), 1),
        Question("cric_3", "How many players are on the field for one team during a match?", listOf("10", "11", "12", "9"), 1),
        Question("cric_4", "What is the highest individual score in Men's ODI cricket?", listOf("264", "237", "200", "275"), 0),
        Question("cric_5", "Who holds the record for the most international centuries?", listOf("Virat Kohli", "Ricky Ponting", "Sachin Tendulkar", "Brian Lara"), 2)
    )

    val defaultBollywoodQuestions = listOf(
        Question("bolly_1", "Which movie was India's first sound film (Talkie)?", listOf("Raja Harishchandra", "Alam Ara", "Kisan Kanya", "Mughal-E-Azam"), 1),
        Question("bolly_2", "Who directed 'Dilwale Dulhania Le Jayenge'?", listOf("Yash Chopra", "Aditya Chopra", "Karan Johar", "Subhash Ghai"), 1),
        Question("bolly_3", "Who won the National Award for 'Paan Singh Tomar'?", listOf("Irrfan Khan", "Manoj Bajpayee", "Nawazuddin Siddiqui", "Kay Kay Menon"), 0),
        Question("bolly_4", "Which Bollywood movie was nominated for the Best Foreign Language Oscar in 2002?", listOf("Devdas", "Lagaan", "Taare Zameen Par", "Mother India"), 1),
        Question("bolly_5", "Who is known as the 'Shahenshah' of Bollywood?", listOf("Dharmendra", "Amitabh Bachchan", "Rajesh Khanna", "Dilip Kumar"), 1)
    )

    // Pre-seeded Practice & Paid Rooms
    val defaultRooms = listOf(
        QuizRoom(
            roomId = "ROOM_PRACTICE_GK",
            title = "General Knowledge Arena",
            roomType = "PRACTICE",
            entryFee = 0L,
            maxPlayers = 50,
            status = "WAITING",
            joinedPlayersCount = 0,
            totalQuestions = 5
        ),
        QuizRoom(
            roomId = "ROOM_PRACTICE_CRIC",
            title = "Cricket Masterclass Arena",
            roomType = "PRACTICE",
            entryFee = 0L,
            maxPlayers = 50,
            status = "WAITING",
            joinedPlayersCount = 0,
            totalQuestions = 5
        ),
        QuizRoom(
            roomId = "ROOM_PAID_GK",
            title = "Mega Quiz Contest",
            roomType = "PAID",
            entryFee = 20L,
            maxPlayers = 20,
            status = "WAITING",
            joinedPlayersCount = 0,
            totalQuestions = 5
        )
    )

    /**
     * Every question saved here is also mirrored into questions/General, so admin questions feed
     * the fallback pool used by getQuestionsForRoom.
     */
    private val adminQuestionsCollection: CollectionReference = firestore.collection("admin_questions")

    // ---------------------------------------------------------
    // ROOM OBSERVERS
    // ---------------------------------------------------------

    fun observeAvailableRooms(): Flow<List<QuizRoom>> = callbackFlow<List<QuizRoom>> {
        // Statuses, joined counts and the default-room fallback come from AvailableRoomsListener.
        val roomsListener = AvailableRoomsListener(this, this@QuizRoomRepository)
        // Wraps the shared rooms listener so that an empty rooms node is seeded before the
        // snapshot is passed on.
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // If rooms are completely empty, push defaults to RTDB
                if (snapshot.childrenCount == 0L) {
                    for (def in defaultRooms) {
                        // Each default room is written under its own fixed roomId, replacing any
                        // node already stored at that key.
                        roomsRef.child(def.roomId).setValue(def)
                    }
                }
                roomsListener.onDataChange(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                roomsListener.onCancelled(error)
            }
        }
        // The listener stays attached until the collecting coroutine is cancelled, and then
        // awaitClose removes it.
        roomsRef.addValueEventListener(listener)
        awaitClose { roomsRef.removeEventListener(listener) }
    }.distinctUntilChanged()

    /**
     * Listens to the same rooms node as observeAvailableRooms, leaving the selection to
     * CompletedRoomsListener, and distinctUntilChanged drops a list equal to the one just sent.
     */
    fun observeCompletedRooms(): Flow<List<QuizRoom>> = callbackFlow<List<QuizRoom>> {
        val listener = CompletedRoomsListener(this)
        roomsRef.addValueEventListener(listener)
        awaitClose { roomsRef.removeEventListener(listener) }
    }.distinctUntilChanged()

    /**
     * Unlike the room-list flows, this one has no distinctUntilChanged, so every change under the
     * room node produces an emission, even an equal one.
     */
    fun observeRoom(roomId: String): Flow<QuizRoom?> = callbackFlow<QuizRoom?> {
        val roomDoc = roomsRef.child(roomId)
        val listener = RoomListener(this)
        roomDoc.addValueEventListener(listener)
        awaitClose { roomDoc.removeEventListener(listener) }
    }

    /**
     * Listens only to the joinedPlayers child, so changes to the room's status or countdown do not
     * trigger it.
     */
    fun observeJoinedPlayers(roomId: String): Flow<List<PlayerInRoom>> = callbackFlow<List<PlayerInRoom>> {
        val playersRef = roomsRef.child(roomId).child("joinedPlayers")
        val listener = JoinedPlayersListener(this)
        playersRef.addValueEventListener(listener)
        awaitClose { playersRef.removeEventListener(listener) }
    }

    /**
     * Writes the player, recounts joinedPlayers, stores that count, and starts a countdown when
     * the room is full. Any exception returns false, so a false result can still mean the player
     * node or the count was already written.
     */
    suspend fun joinRoomLobby(roomId: String, player: PlayerInRoom): Boolean {
        return try {
            val playerRef = roomsRef.child(roomId).child("joinedPlayers").child(player.uid)
            // Forcing isDisconnected to false means a player who rejoins after a dropped
            // connection no longer carries the stale flag.
            playerRef.setValue(player.copy(isDisconnected = false)).await()

            // Flag the player as disconnected if the connection drops
            playerRef.onDisconnect().updateChildren(mapOf("isDisconnected" to true))

            // Update count and check for countdown trigger
            val snap = roomsRef.child(roomId).child("joinedPlayers").get().await()
            // The count comes from the children actually stored, not from an increment, so a
            // player who joins twice overwrites the same uid key and is counted once; three
            // players plus one repeat join still gives 3.
            val count = snap.childrenCount.toInt()
            roomsRef.child(roomId).child("joinedPlayersCount").setValue(count).await()

            // Check if we just hit maxPlayers
            val roomSnap = roomsRef.child(roomId).get().await()
            // A room with no maxPlayers field is treated as holding 50.
            val maxPlayers = roomSnap.child("maxPlayers").getValue(Int::class.java) ?: 50
            // With maxPlayers 20, the twentieth join gives count 20 and starts the countdown; a
            // stored maxPlayers of 0 or less never does.
            if (count >= maxPlayers && maxPlayers > 0) {
                val currentCountdown = roomSnap.child("countdownEndTime").getValue(Long::class.java) ?: 0L
                // A countdownEndTime of 0 means no countdown is running, the value that
                // leaveRoomLobby and updateRoomStatus write; an end time already set is left as it
                // is, so later joins don't push it back.
                if (currentCountdown <= 0L) {
                    // 30000 ms puts the countdown end 30 seconds after the join that filled the
                    // room.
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
            false
        }
    }

    /**
     * Removes the player and recounts, then clears any countdown while the room is under capacity.
     */
    suspend fun leaveRoomLobby(roomId: String, uid: String) {
        try {
            val playerRef = roomsRef.child(roomId).child("joinedPlayers").child(uid)
            // The onDisconnect update queued in joinRoomLobby is cancelled first; otherwise a
            // later drop of the connection could write isDisconnected back under the removed uid.
            playerRef.onDisconnect().cancel()
            playerRef.removeValue().await()
            
            // Update count and check if we dropped below maxPlayers
            val snap = roomsRef.child(roomId).child("joinedPlayers").get().await()
            // Recounting from the stored children keeps joinedPlayersCount equal to the node's
            // real size, even if this uid was never present.
            val count = snap.childrenCount.toInt()
            roomsRef.child(roomId).child("joinedPlayersCount").setValue(count).await()

            val roomSnap = roomsRef.child(roomId).get().await()
            val maxPlayers = roomSnap.child("maxPlayers").getValue(Int::class.java) ?: 50
            // countdownEndTime goes to 0 whenever the room is under capacity, but status returns
            // to WAITING only from COUNTDOWN. With maxPlayers 20 and 19 left during COUNTDOWN the
            // room goes back to WAITING; an ACTIVE room keeps its status.
            if (count < maxPlayers) {
                val currentStatus = roomSnap.child("status").getValue(String::class.java) ?: "WAITING"
                val updates = mutableMapOf<String, Any>("countdownEndTime" to 0L)
                if (currentStatus == "COUNTDOWN") updates["status"] = "WAITING"
                roomsRef.child(roomId).updateChildren(updates).await()
            }
        } catch (e: Exception) {
            // Failures are only printed, so the caller cannot tell whether the player was removed.
            e.printStackTrace()
        }
    }

    /**
     * Writes only the status and, for end states, the timer, so other room fields are left as they
     * are.
     */
    suspend fun updateRoomStatus(roomId: String, status: String) {
        try {
            val updates = mutableMapOf<String, Any>(
                "status" to status
            )
            // Only these statuses clear the countdown; setting WAITING or COUNTDOWN keeps whatever
            // countdownEndTime is stored.
            if (status in listOf("ACTIVE", "IN_PROGRESS", "COMPLETED", "DISBANDED", "EXPIRED")) {
                updates["countdownEndTime"] = 0L // Reset timer
            }
            roomsRef.child(roomId).updateChildren(updates).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finishes a room: practice rooms are reset to wait for the next round,
     * other rooms reward the host and winners once and are marked as completed.
     */
    suspend fun completeRoom(
        roomId: String,
        winners: List<RoomWinner>,
        userRepo: UserRepository? = null
    ) {
        // The winners are assumed to be in rank order, since the first one supplies the winnerName
        // and winnerUid written below.
        try {
            val topWinner = winners.firstOrNull()
            
            // Check room type to determine if we wipe it or mark as completed
            val roomSnap = roomsRef.child(roomId).get().await()
            val room = roomSnap.getValue(QuizRoom::class.java)
            // A missing or unreadable room is treated as PRACTICE, so it takes the reset path and
            // no rewards are paid.
            val type = room?.roomType ?: "PRACTICE"

            if (type.equals("PRACTICE", ignoreCase = true)) {
                // ── Practice rooms restart 30 minutes later ──
                val next30Min = System.currentTimeMillis() + (30 * 60 * 1000)
                // In updateChildren a null value deletes that child, so joinedPlayers is removed
                // in the same write that sets the status back to WAITING and the count to 0.
                // Practice rooms never reach the reward code.
                val resetUpdates = mapOf(
                    "status" to "WAITING",
                    "completedAt" to System.currentTimeMillis(),
                    "winnerName" to (topWinner?.name ?: ""),
                    "winnerUid" to (topWinner?.uid ?: ""),
                    "joinedPlayersCount" to 0,
                    "joinedPlayers" to null,
                    "startTime" to next30Min
                )
                roomsRef.child(roomId).updateChildren(resetUpdates).await()
                return
            }

            // ── Normal match logic ──
            if (room?.status == "COMPLETED") return
            // Together with the COMPLETED check above, this flag makes a repeat call return before
            // any coins move.
            if (room?.winnersRewarded == true) return

            // The flag is stored before any crediting, so a second call arriving while coins are
            // still being credited stops at the check above; a credit that fails here is not
            // retried by later calls.
            roomsRef.child(roomId).child("winnersRewarded").setValue(true).await()

            // 🎁 Host reward — check hostRewarded flag to prevent double-pay
            val hostAlreadyRewarded = room?.hostRewarded == true
            val hostUid = room?.hostUid ?: ""
            // The host is paid only when not already paid, when a real uid is present other than
            // the literal SYSTEM, and when a UserRepository was supplied.
            if (!hostAlreadyRewarded && hostUid.isNotBlank() && hostUid != "SYSTEM" && userRepo != null) {
                try {
                    userRepo.creditHostReward(hostUid, roomId)
                } catch (e: Exception) { e.printStackTrace() }
            }

            // Credit all winners
            if (userRepo != null) {
                // Each winner is credited inside its own try, so one failed credit does not stop
                // the rest; the amount is the winner's rewardCoins.
                winners.forEach { winner ->
                    try {
                        userRepo.creditQuizWin(
                            uid = winner.uid,
                            roomId = roomId,
                            rewardAmount = winner.rewardCoins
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
            // This final write stores COMPLETED and both reward flags together, and updateChildren
            // leaves the room's other fields in place.
            roomsRef.child(roomId).updateChildren(updates).await()

        } catch (e: Exception) {
            // Any failure here is only printed; whatever was written or credited before it stays.
            e.printStackTrace()
        }
    }

    // Disbands a room: reads the room and its joined players, refunds entry fees and the host's
    // creation fee, then marks the room as disbanded and clears its joined players.
    suspend fun disbandRoom(roomId: String, userRepo: UserRepository, reason: String) {
        try {
            // 1. Read room details
            val roomSnap = roomsRef.child(roomId).get().await()
            // When the room is missing or cannot be read as a QuizRoom, the function returns
            // without refunding or writing anything.
            val room = roomSnap.getValue(QuizRoom::class.java) ?: return
            val entryFee = room.entryFee

            // 2. Fetch all current players
            val playersSnap = roomsRef.child(roomId).child("joinedPlayers").get().await()
            // Player entries that cannot be read as PlayerInRoom are skipped, so they get no
            // refund.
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
            // The creation fee goes back only to a non-blank host uid other than SYSTEM, the same
            // rule completeRoom uses for the host reward.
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
            // Each step is awaited separately, so a failure while setting the status skips
            // clearing the players and resetting the count.
            roomsRef.child(roomId).updateChildren(updates).await()
            
            // 6. Clear joined players and reset their count
            roomsRef.child(roomId).child("joinedPlayers").removeValue().await()
            roomsRef.child(roomId).child("joinedPlayersCount").setValue(0).await()
            
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scans every room once and expires PAID rooms that have waited a day without any player.
     */
    suspend fun checkAndExpirePaidRooms(userRepo: UserRepository) {
        try {
            // 24 * 60 * 60 * 1000 is 86,400,000 ms; the L suffix makes the product a Long.
            val expiryThresholdMs = 24 * 60 * 60 * 1000L // 24 hours
            val cutoffTime = System.currentTimeMillis() - expiryThresholdMs
            val snapshot = roomsRef.get().await()

            for (child in snapshot.children) {
                try {
                    // Each room has its own try, so one bad entry does not stop the scan of the
                    // others.
                    val room = child.getValue(QuizRoom::class.java) ?: continue
                    
                    // A room created 25 hours ago that is still WAITING with 0 players passes; one
                    // created 23 hours ago, or one with any player, is left alone.
                    if (room.roomType == "PAID" && 
                        room.status == "WAITING" && 
                        room.joinedPlayersCount == 0 && 
                        room.createdAt < cutoffTime) {
                        
                        // 1. Refund Room Creation Fee to host
                        if (room.hostUid.isNotBlank() && room.hostUid != "SYSTEM") {
                            // If this refund throws, the outer per-room catch skips the EXPIRED
                            // write, so the room stays WAITING and matches again on the next scan.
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

    /**
     * Builds the room in memory and writes it under a new id, returning that id even if the write
     * failed, which is only printed.
     */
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
        // The id uses the last six digits of the current millisecond time, so a time ending in
        // 123456789 gives ROOM_456789.
        val roomId = "ROOM_${System.currentTimeMillis() % 1_000_000}"
        // With no custom title, the last four characters of the id are used, so ROOM_456789 gets
        // the title Quiz Arena #6789.
        val finalTitle = if (customTitle.isBlank()) "Quiz Arena #${roomId.takeLast(4)}" else customTitle
        val room = QuizRoom(
            roomId = roomId,
            title = finalTitle,
            roomType = "PAID",
            entryFee = entryFee,
            maxPlayers = maxPlayers,
            status = "WAITING",
            hostUid = hostUid,
            hostName = hostName,
            joinedPlayersCount = 0,
            totalQuestions = totalQuestions,
            timePerQuestion = timePerQuestion,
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

    /**
     * Returns true only if a node exists under this uid; a failed read counts as not joined.
     */
    suspend fun checkUserInRoom(roomId: String, uid: String): Boolean {
        return try {
            val snapshot = roomsRef.child(roomId).child("joinedPlayers").child(uid).get().await()
            snapshot.exists()
        } catch (e: Exception) {
            false
        }
    }

    // Room lookup, password checks, recording a player's answer, and connection
    // status changes for players in a quiz room.
    suspend fun getRoomById(roomId: String): QuizRoom? {
        return try {
            // Trim the input and make sure it carries the ROOM_ prefix
            val cleanRoomId = roomId.trim()
            // Input that already has the prefix is uppercased as a whole, so " room_ab12 " becomes
            // ROOM_AB12, while "ab12" becomes ROOM_ab12 with the user's text kept as typed.
            val prefixedId = if (cleanRoomId.uppercase().startsWith("ROOM_")) {
                cleanRoomId.uppercase()
            } else {
                "ROOM_$cleanRoomId"
            }
            val snap = roomsRef.child(prefixedId).get().await()
            if (snap.exists()) {
                snap.getValue(QuizRoom::class.java)
            } else {
                // Fallback: try with original raw roomId just in case
                val rawSnap = roomsRef.child(cleanRoomId).get().await()
                // The second lookup uses the trimmed input as given, so a room stored under a key
                // without the prefix is still found.
                rawSnap.getValue(QuizRoom::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns false when the room cannot be found; a public room accepts any password.
     */
    suspend fun verifyRoomPassword(roomId: String, enteredPassword: String): Boolean {
        try {
            val room = getRoomById(roomId) ?: return false
            if (!room.isPrivate) return true
            // createPaidRoom trims the stored password and the entered one is trimmed here, so
            // surrounding spaces don't matter, but case does.
            return room.password == enteredPassword.trim()
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Reads the player node, adds 10 points for a correct answer, and always adds the response
     * time, then writes the whole node back.
     */
    suspend fun submitPlayerAnswer(roomId: String, uid: String, isCorrect: Boolean, responseTimeMs: Long) {
        try {
            val playerRef = roomsRef.child(roomId).child("joinedPlayers").child(uid)
            val snapshot = playerRef.get().await()
            val player = snapshot.getValue(PlayerInRoom::class.java)
            if (player != null) {
                // Starting at score 20 and time 4000, a correct answer taking 1500 ms gives 30 and
                // 5500; a wrong one gives 20 and 5500.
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

    /**
     * Only the isDisconnected field is written, so the player's score and time stay as they are.
     */
    suspend fun markPlayerDisconnected(roomId: String, uid: String) {
        try {
            roomsRef.child(roomId).child("joinedPlayers").child(uid).child("isDisconnected").setValue(true).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The flag is set back to false on the same field that the onDisconnect hook from
     * joinRoomLobby sets to true.
     */
    suspend fun markPlayerReconnected(roomId: String, uid: String) {
        try {
            roomsRef.child(roomId).child("joinedPlayers").child(uid).child("isDisconnected").setValue(false).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs a round with no live room behind it: the practice questions are handed to
     * onQuizStarted, and no other player joins.
     */
    suspend fun startQuizEmulation(onJoinedPlayersChange: (List<PlayerInRoom>) -> Unit, onQuizStarted: (List<Question>) -> Unit) {
        onJoinedPlayersChange(emptyList())
        // Asking for the room name General makes the lookup start at questions/PRACTICE/General.
        onQuizStarted(getQuestionsForRoom("PRACTICE", "General", "General Knowledge", 5))
    }

    /**
     * Looks in the room's pool, then the shared General pool, then the local banks, and returns at
     * most count questions. The category argument takes no part in the lookup.
     */
    suspend fun getQuestionsForRoom(roomType: String, roomName: String, category: String, count: Int): List<Question> {
        // Any type other than PAID, in any case, is looked up as PRACTICE.
        val resolvedType = if (roomType.equals("PAID", true)) "PAID" else "PRACTICE"
        val resolvedName = roomName.ifBlank { "General" }
        
        val fetchedList = mutableListOf<Question>()
        try {
            val roomRef = questionsRef.child(resolvedType).child(resolvedName)
            val roomSnapshot = roomRef.get().await()
            for (child in roomSnapshot.children) {
                child.getValue(Question::class.java)?.let { fetchedList.add(it) }
            }

            // If empty, fallback to General room in the Realtime Database
            if (fetchedList.isEmpty()) {
                // The shared pool sits directly under questions/General, not under a room type,
                // and is the node that saveAdminQuestion writes to.
                val generalRef = questionsRef.child("General")
                val generalSnapshot = generalRef.get().await()
                for (child in generalSnapshot.children) {
                    child.getValue(Question::class.java)?.let { fetchedList.add(it) }
                }
            }
        } catch (e: Exception) {
            // Local fallback when the database can't be read
            return defaultGkQuestions.take(count)
        }

        if (fetchedList.isEmpty()) {
            // Pick a themed local bank by room name
            return when {
                // With both pools empty, the room name Cricket Masterclass Arena gets the first
                // count cricket questions.
                resolvedName.contains("Cricket", true) -> defaultCricketQuestions.take(count)
                resolvedName.contains("Bollywood", true) -> defaultBollywoodQuestions.take(count)
                else -> defaultGkQuestions.take(count)
            }
        }
        // take returns every question when count exceeds the list size; a negative count makes
        // take throw.
        return fetchedList.take(count)
    }

    /**
     * Ranks the players and keeps as many winners as the capacity allows.
     */
    fun calculateWinners(players: List<PlayerInRoom>, capacity: Int): List<RoomWinner> {
        // Capacity 10 or less, including 0 and negatives, gives 1 winner; 11 to 20 gives 2; 21 and
        // up gives 3. With fewer players than that, every player is returned.
        val numWinners = when {
            capacity <= 10 -> 1
            capacity in 11..20 -> 2
            else -> 3
        }
        // Higher score wins, and equal scores go to the smaller responseTimeMs, so score 8 at 25
        // beats score 8 at 30.
        val sorted = players.sortedWith(
            ResponseTimeTieBreakComparator(ScoreDescendingComparator())
        ).take(numWinners)
        // Ranks run from 1 in sorted order, and every winner gets the same WINNER_REWARD_COINS,
        // whatever the rank.
        return sorted.mapIndexed { idx, p ->
            RoomWinner(
                uid = p.uid,
                name = p.name,
                rank = idx + 1,
                rewardCoins = QuizRoom.WINNER_REWARD_COINS
            )
        }
    }

    /**
     * Filtering is done by the query, but ordering is done here by descending timestamp.
     */
    fun observePendingClaims(): Flow<List<ClaimRequest>> = callbackFlow {
        val reg = claimsRef.whereEqualTo("status", "PENDING")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    // A listener error sends an empty list and keeps the flow open, so collectors
                    // cannot tell an error from having no pending claims.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Documents that cannot be mapped to ClaimRequest are dropped from the list.
                val list = snap?.documents?.mapNotNull { it.toObject(ClaimRequest::class.java) } ?: emptyList()
                trySend(list.sortedWith(PendingClaimsTimestampComparator()))
            }
        awaitClose { reg.remove() }
    }.distinctUntilChanged()

    /**
     * Streams every claim whatever its status, sorted by AllClaimsTimestampComparator, and sends
     * an empty list on a listener error.
     */
    fun observeAllClaims(): Flow<List<ClaimRequest>> = callbackFlow {
        val reg = claimsRef.addSnapshotListener { snap, err ->
            if (err != null) {
                trySend(emptyList())
                return@addSnapshotListener
            }
            val list = snap?.documents?.mapNotNull { it.toObject(ClaimRequest::class.java) } ?: emptyList()
            trySend(list.sortedWith(AllClaimsTimestampComparator()))
        }
        awaitClose { reg.remove() }
    }.distinctUntilChanged()

    // Claim approval and rejection, and reading and saving the free-room configuration.
    /**
     * Finalizes a claim request through the user repository and marks it as APPROVED.
     */
    suspend fun approveClaim(claimId: String, userRepo: UserRepository) {
        try {
            val claimDoc = claimsRef.document(claimId).get().await()
            // A claim document that is missing or cannot be mapped ends the call with nothing
            // written.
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
            val config = mapOf(
                "freeRoomsPerDay" to freeRoomsPerDay,
                "scheduleIntervalMinutes" to scheduleIntervalMinutes,
                "dailyResetHour" to dailyResetHour,
                "dailyResetMinute" to dailyResetMinute,
                "timezone" to "Asia/Kolkata",
                "updatedAt" to System.currentTimeMillis()
            )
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
            doc.data ?: mapOf(
                "freeRoomsPerDay" to 5,
                "scheduleIntervalMinutes" to 30,
                "dailyResetHour" to 0,
                "dailyResetMinute" to 0
            )
        } catch (e: Exception) {
            mapOf(
                "freeRoomsPerDay" to 5,
                "scheduleIntervalMinutes" to 30,
                "dailyResetHour" to 0,
                "dailyResetMinute" to 0
            )
        }
    }

    /**
     * The weekend overrides default to -1 and are stored as given; set replaces the whole
     * dailyReward document.
     */
    suspend fun saveDailyRewardConfig(
        day1: Int,
        day2: Int,
        day3: Int,
        day4: Int,
        day5: Int,
        saturdayOverride: Int = -1,
        sundayOverride: Int = -1
    ) {
        try {
            val config = mapOf(
                "day1" to day1,
                "day2" to day2,
                "day3" to day3,
                "day4" to day4,
                "day5" to day5,
                "saturdayOverride" to saturdayOverride,
                "sundayOverride" to sundayOverride,
                "updatedAt" to System.currentTimeMillis()
            )
            configRef.document("dailyReward").set(config).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The defaults hold only day1 to day5, so callers get no override keys unless a stored
     * document has them.
     */
    suspend fun getDailyRewardConfig(): Map<String, Any?> = try {
        val doc = configRef.document("dailyReward").get().await()
        doc.data ?: mapOf(
            "day1" to 1,
            "day2" to 2,
            "day3" to 3,
            "day4" to 4,
            "day5" to 5
        )
    } catch (e: Exception) {
        mapOf(
            "day1" to 1,
            "day2" to 2,
            "day3" to 3,
            "day4" to 4,
            "day5" to 5
        )
    }

    /**
     * Questions come in Firestore's default document order; a listener error sends an empty list.
     */
    fun observeAdminQuestions(): Flow<List<Question>> = callbackFlow {
        val subscription = adminQuestionsCollection.addSnapshotListener { snapshot, error ->
            if (error != null) {
                trySend(emptyList())
                return@addSnapshotListener
            }
            val questions = snapshot?.documents?.mapNotNull { it.toObject(Question::class.java) }
                ?: emptyList()
            trySend(questions)
        }
        awaitClose { subscription.remove() }
    }.distinctUntilChanged()

    // Writes the question to Firestore and mirrors it under "General" in the realtime database.
    suspend fun saveAdminQuestion(question: Question) {
        try {
            val withId = question.id.ifBlank { adminQuestionsCollection.document().id }
            val q = question.copy(id = withId)
            adminQuestionsCollection.document(withId).set(q).await()
            // The mirror write runs only after the Firestore write succeeds; if it fails, the
            // question exists in Firestore only.
            questionsRef.child("General").child(withId).setValue(q).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes from Firestore first; if that fails, the realtime copy under General is left in
     * place.
     */
    suspend fun deleteAdminQuestion(questionId: String) {
        try {
            adminQuestionsCollection.document(questionId).delete().await()
            questionsRef.child("General").child(questionId).removeValue().await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Listens to the whole rooms node, as the other room-list flows do, and distinctUntilChanged
     * drops a list equal to the one just sent.
     */
    fun observeAllRooms(): Flow<List<QuizRoom>> = callbackFlow<List<QuizRoom>> {
        // Rooms come newest first; a cancelled listener sends an empty list.
        val listener = AllRoomsListener(this)
        roomsRef.addValueEventListener(listener)
        awaitClose { roomsRef.removeEventListener(listener) }
    }.distinctUntilChanged()
}
