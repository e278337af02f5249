/*
 * Maps every child of a joined-players snapshot to PlayerInRoom and sends the list into the
 * producer scope in snapshot order, unsorted. Null mappings are skipped, and a cancelled listener
 * sends an empty list.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

class JoinedPlayersListener(private val scope: ProducerScope<List<PlayerInRoom>>) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val players = mutableListOf<PlayerInRoom>()
        for (child in snapshot.children) {
            child.getValue(PlayerInRoom::class.java)?.let { players.add(it) }
        }
        scope.trySend(players)
    }

    override fun onCancelled(error: DatabaseError) {
        scope.trySend(emptyList())
    }
}
