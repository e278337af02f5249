package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await

class QuizRoomRepository(
    database: FirebaseDatabase = FirebaseDatabase.getInstance(),
    firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    private val roomsRef = database.getReference("quiz_rooms")
    private val adminQuestionsCollection = firestore.collection("admin_questions")
    private val questionsRef = database.getReference("questions")
    private val configRef = firestore.collection("app_config")

    suspend fun saveDailyRewardConfig(
        day1: Int,
        day2: Int,
        day3: Int,
        day4: Int,
        day5: Int,
        saturdayOverride: Int,
        sundayOverride: Int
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
            // set() replaces the whole document, so any field left out of this map is removed;
            // updatedAt uses the device clock.
            configRef.document("dailyReward").set(config).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun getDailyRewardConfig(): Map<String, Any?> = try {
        val doc = configRef.document("dailyReward").get().await()
        // The fallback holds day1 to day5 only, with no override keys.
        doc.data ?: mapOf(
            "day1" to 1,
            "day2" to 2,
            "day3" to 3,
            "day4" to 4,
            "day5" to 5
        )
    } catch (e: Exception) {
        // Any read failure falls back to the same defaults, so callers cannot tell a failure from
        // a missing document.
        mapOf(
            "day1" to 1,
            "day2" to 2,
            "day3" to 3,
            "day4" to 4,
            "day5" to 5
        )
    }

    fun observeAdminQuestions(): Flow<List<Question>> = callbackFlow {
        val subscription = adminQuestionsCollection.addSnapshotListener { snapshot, error ->
            if (error != null) {
                // A listener error looks the same as an empty collection.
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
            // A blank id gets a fresh Firestore document id, so both stores key the question the
            // same way; a non-blank id overwrites the existing entry.
            val withId = question.id.ifBlank { adminQuestionsCollection.document().id }
            val q = question.copy(id = withId)
            adminQuestionsCollection.document(withId).set(q).await()
            // Runs only after the Firestore write succeeds; if this mirror write fails, the
            // Firestore copy stays and the error is only printed.
            questionsRef.child("General").child(withId).setValue(q).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun deleteAdminQuestion(questionId: String) {
        try {
            adminQuestionsCollection.document(questionId).delete().await()
            // Skipped when the Firestore delete throws, so both copies remain.
            questionsRef.child("General").child(questionId).removeValue().await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun observeAllRooms(): Flow<List<QuizRoom>> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val rooms = snapshot.children.mapNotNull { it.getValue(QuizRoom::class.java) }
                trySend(rooms)
            }

            override fun onCancelled(error: DatabaseError) {
                trySend(emptyList())
            }
        }
        roomsRef.addValueEventListener(listener)
        // Detaches the listener when the collector cancels.
        awaitClose { roomsRef.removeEventListener(listener) }
    }.distinctUntilChanged()
}
