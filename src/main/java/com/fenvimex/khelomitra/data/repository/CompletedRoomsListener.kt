package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.QuizRoom
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

/**
 * Listens for changes in completed quiz rooms and sends the most recent 5 valid rooms to a ProducerScope.
 * Valid rooms must have "COMPLETED" or "ARCHIVED" status and a non-blank winner name.
 */
class CompletedRoomsListener(private val scope: ProducerScope<List<QuizRoom>>) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val rooms = mutableListOf<QuizRoom>()
        for (child in snapshot.children) {
            try {
                val r = child.getValue(QuizRoom::class.java)
                // Only COMPLETED or ARCHIVED rooms with a winner name are kept.
                if (r != null && r.status in listOf("COMPLETED", "ARCHIVED") && r.winnerName.isNotBlank()) {
                    rooms.add(r)
                }
            } catch (e: Exception) {
                // A child that throws is logged and skipped without stopping the loop.
                e.printStackTrace()
            }
        }
        rooms.sortWith(CompletedAtDescendingComparator())
        // Sorting comes before take, so these are the 5 newest; fewer rooms are all sent.
        scope.trySend(rooms.take(5))
    }
    override fun onCancelled(error: DatabaseError) {
        scope.trySend(emptyList())
    }
}
