package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.ClaimRequest
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.RoomWinner
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await

class QuizRoomRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val questionsRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("questions"),
    private val claimsRef: CollectionReference = firestore.collection("admin_claims")
) {

    // ── Local fallback question bank ──
    private val defaultGkQuestions = listOf(
        Question(1, "Which city is known as the Pink City of India?", listOf("Jaipur", "Udaipur", "Agra", "Jodhpur"), "Jaipur", "History"),
        Question(2, "What is the national sport of India?", listOf("Kabaddi", "Hockey", "Cricket", "Football"), "Hockey", "Sports", "https://images.unsplash.com/photo-1594470117722-de4b9a02ebed"),
        Question(3, "What does CPU stands for?", listOf("Central Processing Unit", "Central Power Unit", "Complex Process Unit", "Compute Processing Unit"), "Central Processing Unit", "Technology"),
        Question(4, "Who wrote the national anthem of India?", listOf("Rabindranath Tagore", "Mahatma Gandhi", "Jawaharlal Nehru", "Subhas Chandra Bose"), "Rabindranath Tagore", "History"),
        Question(5, "Which planet is known as the Red Planet?", listOf("Mars", "Jupiter", "Saturn", "Venus"), "Mars", "Science", "https://images.unsplash.com/photo-1614728263952-84ea206f99b6")
    )

    private val defaultCricketQuestions = listOf(
        Question(1, "In 2011 World Cup final, who scored a match-winning 97* runs for India?", listOf("Sachin Tendulkar", "MS Dhoni", "Gautam Gambhir", "Virat Kohli"), "Gautam Gambhir", "Sports", "https://images.unsplash.com/photo-1531746020798-4d213ca3b85b"),
        Question(2, "What is the maximum number of players allowed in a T20 squad?", listOf("11", "12", "15", "14"), "15", "Sports", "https://images.unsplash.com/photo-1540747913346-19e32dc3e97e"),
        Question(3, "Who is widely known as the 'God of Cricket'?", listOf("Sachin Tendulkar", "Brian Lara", "Ricky Ponting", "Jacques Kallis"), "Sachin Tendulkar", "Sports"),
        Question(4, "Which country won the first ever T20 World Cup in 2007?", listOf("Australia", "England", "India", "Pakistan"), "India", "Sports"),
        Question(5, "What is a hat-trick in cricket?", listOf("Taking 3 wickets with 3 consecutive balls", "Scoring 3 centuries", "Winning 3 consecutive matches", "A bowler taking 3 maiden overs"), "Taking 3 wickets with 3 consecutive balls", "Sports")
    )

    private val defaultBollywoodQuestions = listOf(
        Question(1, "Which song features Shah Rukh Khan saying 'Jaatey jab tujhko dekha'?", listOf("Dilwale DDHK", "Pardes", "Raju Ban Gaya Gentleman", "Baazigar"), "Dilwale DDHK", "Entertainment", "https://images.unsplash.com/photo-1598899134739-24c46f58b8c0"),
        Question(2, "What is the highest-grossing Indian film of all time globally (including international)?", listOf("Bahubali 2", "Baahubali: The Conclusion", "RRR", "Dangal"), "Baahubali: The Conclusion", "Entertainment"),
        Question(3, "Who composed the mesmerizing score for 'Thalapathy' soundtrack in 1991?", listOf("A.R. Rahman", "Ilaiyaraaja", "Illayaraja", "Yuvan Shankar Raja"), "Ilaiyaraaja", "Entertainment", "https://images.unsplash.com/photo-1516450360452-9312f5e86fc7"),
        Question(4, "Which actress played the role of 'Mohini' in 'Karthik Calling Karthik'?", listOf("Deepika Padukone", "Priyanka Chopra", "Katrina Kaif", "Kareena Kapoor"), "Deepika Padukone", "Entertainment"),
        Question(5, "Who is the author of Indian epic Mahabharata?", listOf("Vyasa", "Valmiki", "Tulsidas", "Kalidasa"), "Vyasa", "History")
    )

    suspend fun getQuestionsForRoom(roomType: String, roomName: String, category: String, count: Int): List<Question> {
        // Anything other than "PAID", ignoring case, is treated as PRACTICE, including a blank or
        // unknown type.
        val robustType = if (roomType.equals("PAID", true)) "PAID" else "PRACTICE"
        // A blank name becomes "General", so it also falls to the general-knowledge bank below.
        val robustName = roomName.ifBlank { "General" }
        
        val fetchedList = mutableListOf<Question>()
        try {
            val roomRef = questionsRef.child(robustType).child(robustName)
            val roomSnapshot = roomRef.get().await()
            for (child in roomSnapshot.children) {
                // Children that don't map to a Question are skipped rather than failing the load.
                child.getValue(Question::class.java)?.let { fetchedList.add(it) }
            }

            // If empty, fallback to General room in the Realtime Database
            if (fetchedList.isEmpty()) {
                // This reads the top-level "General" node, a sibling of PAID and PRACTICE, not the
                // "General" room under the resolved type.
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

        // The themed banks are used only when both reads succeed but yield no questions.
        if (fetchedList.isEmpty()) {
            // Pick a themed local bank by room name
            return when {
                robustName.contains("Cricket", true) -> defaultCricketQuestions.take(count)
                robustName.contains("Bollywood", true) -> defaultBollywoodQuestions.take(count)
                else -> defaultGkQuestions.take(count)
            }
        }
        // take returns everything when count exceeds the size and nothing for zero; a negative
        // count throws. Each local bank holds five questions.
        return fetchedList.take(count)
    }

    /**
     * Winner count depends on capacity, not on how many players joined, and is cut short when
     * there are fewer players. For example, capacity 15 with 5 players gives 2 winners; an empty
     * list gives none.
     */
    fun calculateWinners(players: List<PlayerInRoom>, capacity: Int): List<RoomWinner> {
        val numWinners = when {
            capacity <= 10 -> 1
            capacity in 11..20 -> 2
            else -> 3
        }
        // Higher score wins, and equal scores go to the smaller timeTaken, so score 8 at 25 beats
        // score 8 at 30.
        val sorted = players.sortedWith(
            compareByDescending<PlayerInRoom> { it.score }.thenBy { it.timeTaken }
        ).take(numWinners)
        return sorted.mapIndexed { idx, p ->
            RoomWinner(
                uid = p.uid,
                name = p.name,
                rank = idx + 1,
                multiplier = 300L
            )
        }
    }

    /**
     * Filtering is done by the query, but ordering is done here by descending submittedAt.
     */
    fun observePendingClaims(): Flow<List<ClaimRequest>> = callbackFlow {
        val reg = claimsRef.whereEqualTo("status", "PENDING")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    // A listener error is emitted as an empty list instead of failing the flow.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Documents that can't be read as ClaimRequest are dropped.
                val list = snap?.documents?.mapNotNull { it.toObject(ClaimRequest::class.java) } ?: emptyList()
                trySend(list.sortedByDescending { it.submittedAt })
            }
        // The listener is removed when the collector stops.
        awaitClose { reg.remove() }
    }.distinctUntilChanged()

    /**
     * Same as the pending feed, but with no status filter.
     */
    fun observeAllClaims(): Flow<List<ClaimRequest>> = callbackFlow {
        val reg = claimsRef.addSnapshotListener { snap, err ->
            if (err != null) {
                trySend(emptyList())
                return@addSnapshotListener
            }
            val list = snap?.documents?.mapNotNull { it.toObject(ClaimRequest::class.java) } ?: emptyList()
            trySend(list.sortedByDescending { it.submittedAt })
        }
        awaitClose { reg.remove() }
    }.distinctUntilChanged()
}
