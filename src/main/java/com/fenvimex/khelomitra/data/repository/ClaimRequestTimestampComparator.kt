/*
 * Sorts claim requests by descending timestamp, largest first, by passing b's value before a's.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.ClaimRequest

class ClaimRequestTimestampComparator : Comparator<ClaimRequest> {
    override fun compare(a: ClaimRequest, b: ClaimRequest): Int {
        return compareValues(b.timestamp, a.timestamp)
    }
}
