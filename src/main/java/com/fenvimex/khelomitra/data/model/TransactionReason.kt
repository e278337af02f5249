package com.fenvimex.khelomitra.data.model

/**
 * Categorical reasons for any coin/profit modification.
 */
enum class TransactionReason {
    WELCOME_BONUS,      // welcome reward
    ROOM_ENTRY,         // entering a quiz room
    ROOM_HOST_FEE,      // paying to host a room
    ROOM_HOST_REWARD,   // a reward for hosting a room
    COIN_PURCHASE,      // buying coins
    WITHDRAWAL_LOCK,    // requesting a withdrawal (locking coins)
    /**
     * Reverses a WITHDRAWAL_LOCK; the two reasons form a pair.
     */
    WITHDRAWAL_REJECT_RESTORE, // rejecting a withdrawal (restoring locked coins)
    QUIZ_WIN,           // receiving prize coins from a room
    ROOM_REFUND,        // refund of entry fee
    /**
     * Kept separate from ROOM_REFUND so leaving a room is distinguishable from other refunds.
     */
    ROOM_LEAVE_REFUND   // refund for leaving a room
}
