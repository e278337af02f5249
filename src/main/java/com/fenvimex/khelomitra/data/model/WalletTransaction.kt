/*
 * Records one coin movement for a user, with type, wallet bucket, reason and status kept as plain
 * strings.
 */
package com.fenvimex.khelomitra.data.model

/**
 * The defaults describe a completed credit, and timestamp is set when the object is built.
 */
data class WalletTransaction(
    val id: String = "",
    val uid: String = "",            // User UID
    val type: String = "CREDIT",
    val walletType: String = "PURCHASED",
    val amount: Long = 0,
    val reason: String = "WELCOME_BONUS",
    val referenceId: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val status: String = "COMPLETED"
)
