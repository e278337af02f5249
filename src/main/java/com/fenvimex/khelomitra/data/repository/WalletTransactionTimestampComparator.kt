/*
 * Orders wallet transactions by descending timestamp, largest first, because b's value is compared
 * before a's.
 */
package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.WalletTransaction

class WalletTransactionTimestampComparator : Comparator<WalletTransaction> {
    override fun compare(a: WalletTransaction, b: WalletTransaction): Int {
        return compareValues(b.timestamp, a.timestamp)
    }
}
