/*
 * Forwards each snapshot of a single room into the producer scope as a QuizRoom. A missing room
 * maps to null, and cancellation also sends null, so subscribers cannot tell the two apart.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.QuizRoom
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

class RoomListener(private val scope: ProducerScope<QuizRoom?>) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        scope.trySend(snapshot.getValue(QuizRoom::class.java))
    }

    override fun onCancelled(error: DatabaseError) {
        scope.trySend(null)
    }
}
