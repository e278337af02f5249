package com.fenvimex.khelomitra.data.model

/**
 * Type of transaction performed on a user's wallet.
 */
enum class TransactionType {
    CREDIT,     // coins/profit added
    DEBIT,      // coins deducted
    LOCK,       // coins locked (e.g. withdrawal request)
    /**
     * Undoes a prior LOCK instead of adding new coins.
     */
    UNLOCK      // locked coins restored (e.g. rejected requests)
}
