/*
 * Describes one coin claim request; status defaults to PENDING and the timestamp to construction
 * time.
 */
package com.fenvimex.khelomitra.data.model

data class ClaimRequest(
    val id: String = "",
    val uid: String = "",
    val mobileNumber: String = "",
    val requestedCoins: Long = 0L,
    val lockedBalance: Long = 0L,
    val status: String = "PENDING",
    val adminRemarks: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
