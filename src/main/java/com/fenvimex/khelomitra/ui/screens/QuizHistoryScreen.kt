/*
 * Filters the wallet ledger down to quiz-room reasons and passes it to LedgerScreen, which draws
 * the rows; quizReasons holds enum names because each entry's reason is compared as a string.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.runtime.Composable
import com.fenvimex.khelomitra.data.model.TransactionReason
import com.fenvimex.khelomitra.data.model.WalletTransaction

// Ledger reasons written by room entry, results, refunds and hosting.
private val quizReasons = setOf(
    TransactionReason.ROOM_ENTRY,
    TransactionReason.QUIZ_WIN,
    TransactionReason.ROOM_REFUND,
    TransactionReason.ROOM_LEAVE_REFUND,
    TransactionReason.ROOM_HOST_FEE,
    TransactionReason.ROOM_HOST_REWARD
).map { it.name }.toSet()

/**
 * The quiz-related part of the ledger; each entry's referenceId names its room.
 */
@Composable
fun QuizHistoryScreen(
    transactions: List<WalletTransaction>,
    onBackClick: () -> Unit
) {
    // Each row shows the room id as its headline and the raw reason as its detail, with no status
    // under the amount.
    LedgerScreen("Quiz History", transactions.filter { it.reason in quizReasons }, "No quizzes played yet", onBackClick,
        showStatus = false, headline = { it.referenceId }, detail = { it.reason })
}
