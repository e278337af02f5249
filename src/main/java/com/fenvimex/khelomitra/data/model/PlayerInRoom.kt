/*
 * Holds one player's state in a room as a Firebase Realtime Database record. Every constructor
 * parameter has a default, so the class can be built with no arguments. Unknown keys in stored
 * data are ignored, and both booleans are serialized under their "is" names.
 */
package com.fenvimex.khelomitra.data.model

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

// ============================================================
// A player's state inside a room
// ============================================================

@IgnoreExtraProperties
data class PlayerInRoom(
    val uid: String            = "",
    val name: String           = "",
    val avatarUrl: String      = "",
    @get:PropertyName("isMale") val isMale: Boolean = true,
    val score: Int             = 0,
    /** Response time in ms */
    val responseTimeMs: Long   = 0L,
    val joinedAt: Long         = System.currentTimeMillis(),
    @get:PropertyName("isDisconnected") val isDisconnected: Boolean = false
) {
    // Extra getters that also expose the flags under "male" / "disconnected"
    @get:PropertyName("male")
    val male: Boolean get() = isMale

    /**
     * This value has no backing field and always equals isDisconnected, so the two stored keys
     * cannot differ when written.
     */
    @get:PropertyName("disconnected")
    val disconnected: Boolean get() = isDisconnected
}
