/*
 * Ranks players by descending score, swapping arguments to compareValues so highest comes first.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.PlayerInRoom

class LeaderboardScoreComparator : Comparator<PlayerInRoom> {
    override fun compare(a: PlayerInRoom, b: PlayerInRoom): Int {
        return compareValues(b.score, a.score)
    }
}
