package com.fenvimex.khelomitra.data.model

import com.google.firebase.database.IgnoreExtraProperties

/**
 * Represents a single winner of a quiz room.
 */
@IgnoreExtraProperties
data class RoomWinner(
    val uid: String    = "",
    val name: String   = "",
    val rank: Int      = 1,
    val rewardCoins: Long = QuizRoom.WINNER_REWARD_COINS  // 300 coins each
)
