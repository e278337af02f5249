package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.PlayerInRoom

import kotlin.comparisons.compareValues

/**
 * Compares two players based on their score in descending order.
 */
class ScoreDescendingComparator : Comparator<PlayerInRoom> {
    override fun compare(a: PlayerInRoom, b: PlayerInRoom): Int {
        // Swapped arguments give descending order, so a score of 10 sorts before 7.
        return compareValues(b.score, a.score)
    }
}
