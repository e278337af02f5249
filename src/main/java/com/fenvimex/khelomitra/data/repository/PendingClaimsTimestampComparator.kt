package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.ClaimRequest

import kotlin.comparisons.compareValues

/**
 * Compares two claim requests based on their timestamp in descending order.
 */
class PendingClaimsTimestampComparator : Comparator<ClaimRequest> {
    override fun compare(a: ClaimRequest, b: ClaimRequest): Int {
        // Swapped arguments put the newest timestamp first.
        return compareValues(b.timestamp, a.timestamp)
    }
}
