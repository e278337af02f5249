package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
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

class QuizRoomRepository(
    private val rtdb: FirebaseDatabase = FirebaseDatabase.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    // RTDB references
    private val roomsRef: DatabaseReference = rtdb.getReference("rooms")
    private val questionsRef: DatabaseReference = rtdb.getReference("questions")

    // Firestore references
    private val configRef: CollectionReference = firestore.collection("config")
    private val claimsRef: CollectionReference = firestore.collection("claim_requests")

    // Shared default questions
    val defaultGkQuestions = listOf(
        Question("gk_1", "What is the capital of India?", listOf("Mumbai", "New Delhi", "Kolkata", "Chennai"), 1),
        Question("gk_2", "Which planet is known as the Red Planet?", listOf("Venus", "Mars", "Jupiter", "Saturn"), 1),
        Question("gk_3", "Who is known as the Father of the Indian Constitution?", listOf("Mahatma Gandhi", "Dr. B.R. Ambedkar", "Jawaharlal Nehru", "Sardar Patel"), 1),
        Question("gk_4", "Which is the longest river in India?", listOf("Ganga", "Godavari", "Yamuna", "Brahmaputra"), 0),
        Question("gk_5", "What is the national animal of India?", listOf("Lion", "Elephant", "Royal Bengal Tiger", "Leopard"), 2)
    )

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
            displayName = "General Knowledge Arena",
            type = "PRACTICE",
            entryFee = 0L,
            maxPlayers = 50,
            status = "WAITING",
            playerCount = 0,
            questionCount = 5
        ),
        QuizRoom(
            roomId = "ROOM_PRACTICE_CRIC",
            displayName = "Cricket Masterclass Arena",
            type = "PRACTICE",
            entryFee = 0L,
            maxPlayers = 50,
            status = "WAITING",
            playerCount = 0,
            questionCount = 5
        ),
        QuizRoom(
            roomId = "ROOM_PAID_GK",
            displayName = "Mega Quiz Contest",
            type = "PAID",
            entryFee = 20L,
            maxPlayers = 20,
            status = "WAITING",
            playerCount = 0,
            questionCount = 5
        )
    )

    private val adminQuestionsCollection: CollectionReference = firestore.collection("admin_questions")

    // ---------------------------------------------------------
    // ROOM OBSERVERS
    // ---------------------------------------------------------

    fun observeAvailableRooms(): Flow<List<QuizRoom>> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val rooms = snapshot.children.mapNotNull { child ->
                    val room = child.getValue(QuizRoom::class.java)
                    // Rows that fail to map, have another status or an empty roomId are skipped
                    // rather than failing the whole list.
                    if (room != null && (room.status == "WAITING" || room.status == "IN_PROGRESS") && room.roomId.isNotEmpty()) {
                        room
                    } else null
                }.toMutableList()

                // Add seeded default rooms if missing in RTDB
                for (def in defaultRooms) {
                    if (rooms.none { it.roomId == def.roomId }) {
                        // The seeded copy is added when no listed room has that id, so a default
                        // room stored with a status other than WAITING or IN_PROGRESS is shown as
                        // its seeded copy instead.
                        rooms.add(0, def)
                    }
                }

                // If rooms are completely empty, push defaults to RTDB
                if (snapshot.childrenCount == 0L) {
                    for (def in defaultRooms) {
                        // Each write fires this listener again with the new children, so one more
                        // list is sent after seeding.
                        roomsRef.child(def.roomId).setValue(def)
                    }
                }

                // The final order comes from this sort, not from the front insertion above; the
                // sort is stable, so rooms with equal createdAt keep their earlier order. trySend
                // drops the list without error if the channel cannot take it.
                trySend(rooms.sortedByDescending { it.createdAt })
            }

            override fun onCancelled(error: DatabaseError) {
                // Closing with the exception ends the flow and rethrows it to the collector.
                close(error.toException())
            }
        }
        roomsRef.addValueEventListener(listener)
        // callbackFlow requires awaitClose; it also detaches the listener when the collector
        // cancels, so the listener does not outlive the flow.
        awaitClose { roomsRef.removeEventListener(listener) }
    }.distinctUntilChanged()

    fun observeCompletedRooms(): Flow<List<QuizRoom>> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val rooms = snapshot.children.mapNotNull { child ->
                    val room = child.getValue(QuizRoom::class.java)
                    // Only COMPLETED rooms with a non-empty roomId are kept; others and unmappable
                    // rows are dropped.
                    if (room != null && room.status == "COMPLETED" && room.roomId.isNotEmpty()) {
                        room
                    } else null
                }
                trySend(rooms.sortedByDescending { it.createdAt })
            }

            override fun onCancelled(error: DatabaseError) {
                close(error.toException())
            }
        }
        roomsRef.addValueEventListener(listener)
        awaitClose { roomsRef.removeEventListener(listener) }
    }.distinctUntilChanged()

    fun observeRoom(roomId: String): Flow<QuizRoom> = callbackFlow {
        val roomDoc = roomsRef.child(roomId)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or unmappable room sends nothing and does not end the flow, so
                // collectors keep the last room they saw.
                snapshot.getValue(QuizRoom::class.java)?.let { trySend(it) }
            }

            override fun onCancelled(error: DatabaseError) {
                close(error.toException())
            }
        }
        // There is no distinctUntilChanged here, so every change under the room, including player
        // changes, sends a new value.
        roomDoc.addValueEventListener(listener)
        awaitClose { roomDoc.removeEventListener(listener) }
    }

    fun observeJoinedPlayers(roomId: String): Flow<List<PlayerInRoom>> = callbackFlow {
        val playersRef = roomsRef.child(roomId).child("joinedPlayers")
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing joinedPlayers node sends an empty list; unmappable entries are
                // skipped.
                val players = snapshot.children.mapNotNull { it.getValue(PlayerInRoom::class.java) }
                trySend(players)
            }

            override fun onCancelled(error: DatabaseError) {
                close(error.toException())
            }
        }
        playersRef.addValueEventListener(listener)
        awaitClose { playersRef.removeEventListener(listener) }
    }

}
