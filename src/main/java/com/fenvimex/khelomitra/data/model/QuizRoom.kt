package com.fenvimex.khelomitra.data.model

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * Represents a quiz room hosted in the RTDB.
 * Includes metadata about fees, constraints, and active game states.
 */
@IgnoreExtraProperties
data class QuizRoom(
    val roomId: String = "",
    val title: String = "",
    val roomType: String = "PRACTICE", // PRACTICE
    val category: String = "General",
    val entryFee: Long = 0L, // coins to enter room
    val minPurchasedCoinPct: Int = 50,
    val maxPlayers: Int = 50,
    val status: String = "WAITING",
    val hostUid: String = "SYSTEM",
    val hostName: String = "Quiz Master",
    val joinedPlayersCount: Int = 0,
    val currentQuestionIndex: Int = 0, // 0 to totalQuestions-1
    val totalQuestions: Int = 5,
    val timePerQuestion: Int = 15,
    val startTime: Long = 0L,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long = 0L, // Time when quiz was finished
    val winnerName: String = "", // Single winner name
    val winnerUid: String = "", // Single winner UID
    val disbandedAt: Long = 0L, // Time when room was disbanded
    val hostRewarded: Boolean = false, // whether the host has been rewarded
    val winnersRewarded: Boolean = false, // whether winner rewards have been granted
    @get:PropertyName("isPrivate")
    val isPrivate: Boolean = false,
    val password: String = "",
    val countdownEndTime: Long = 0L // Epoch ms when the countdown ends
) {
    /** Exposes [isPrivate] under the "private" key as well. */
    @get:PropertyName("private")
    val `private`: Boolean
        get() = isPrivate

    companion object {
        /**
         * Same value as the minPurchasedCoinPct default of 50.
         */
        const val MIN_PURCHASED_PCT = 50
        /**
         * Fixed per winner and independent of entryFee; RoomWinner uses it as its default
         * rewardCoins.
         */
        const val WINNER_REWARD_COINS = 300L
        const val ROOM_HOST_REWARD = 10L       // Coins rewarded to the host
        /**
         * Together with ROOM_HOST_REWARD, a host who is rewarded nets 10 - 5 = 5 coins for the
         * room.
         */
        const val ROOM_CREATION_FEE = 5L       // Coins charged to the host for creating a room

        /**
         * Returns the minimum entry fee required for rooms with this max capacity.
         * ≤10 players → 20 coins
         * >10 players → 30 coins
         */
        fun getMinEntryFeeForCapacity(capacity: Int): Long = if (capacity <= 10) 20L else 30L

        /**
         * Returns the number of winners for a given max-player capacity.
         * ≤10 → 1 winner, 11-20 → 2 winners, >20 → 3 winners
         */
        fun getWinnerCountForCapacity(capacity: Int): Int = when {
            // Zero or negative capacities also land here and get one winner.
            capacity <= 10 -> 1
            // The winner count never exceeds three: capacity 15 gives 2, capacity 50 gives 3.
            capacity in 11..20 -> 2
            else -> 3
        }
    }
}
