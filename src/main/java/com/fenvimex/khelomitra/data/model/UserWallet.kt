/*
 * Splits a user's coins by source; the defaults give 10 bonus coins, so totalBalance also starts
 * at 10.
 */
package com.fenvimex.khelomitra.data.model

data class UserWallet(
    val purchasedCoins: Long = 0,
    val winningCoins: Long = 0,
    val bonusCoins: Long = 10,
    val lockedWinningCoins: Long = 0,
    val totalBalance: Long = 10
)
