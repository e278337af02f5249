/*
 * Turns each Firebase snapshot of a rooms node into a list of QuizRoom and sends it into the
 * producer scope, newest createdAt first. A cancelled listener sends an empty list instead of
 * closing the channel.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.QuizRoom
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

/**
 * Listens for changes in all rooms and sends the sorted list to a ProducerScope.
 */
class AllRoomsListener(private val scope: ProducerScope<List<QuizRoom>>) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val rooms = mutableListOf<QuizRoom>()
        for (child in snapshot.children) {
            // Children whose value maps to null are skipped silently.
            child.getValue(QuizRoom::class.java)?.let { rooms.add(it) }
        }
        scope.trySend(rooms.sortedWith(CreatedAtDescendingComparator()))
    }

    override fun onCancelled(error: DatabaseError) {
        scope.trySend(emptyList())
    }
}
