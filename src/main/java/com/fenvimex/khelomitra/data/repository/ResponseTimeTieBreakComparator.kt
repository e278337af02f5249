package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.PlayerInRoom

import kotlin.comparisons.compareValues

/**
 * Compares two players based on their response time in ascending order if the previous comparator ties.
 */
class ResponseTimeTieBreakComparator(private val previous: Comparator<PlayerInRoom>) : Comparator<PlayerInRoom> {
    override fun compare(a: PlayerInRoom, b: PlayerInRoom): Int {
        val result = previous.compare(a, b)
        // Only consulted on a tie; lower response time wins, so 1200 ms sorts before 1500 ms.
        return if (result != 0) result else compareValues(a.responseTimeMs, b.responseTimeMs)
    }
}
