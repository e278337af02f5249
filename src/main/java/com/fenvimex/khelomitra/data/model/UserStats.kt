/*
 * Per-user quiz counters and earnings, nested inside UserProfile.
 */
package com.fenvimex.khelomitra.data.model

data class UserStats(
    val quizzesPlayed: Long = 0,
    val quizzesWon: Long = 0,
    val totalEarnings: Long = 0,
    val winRate: Double = 0.0
)
