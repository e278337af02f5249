package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.data.model.TransactionReason
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.SuccessGreen
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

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
    val history = transactions.filter { it.reason in quizReasons }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
            BackTitleHeader(title = "Quiz History", onBackClick = onBackClick)
            Spacer(modifier = Modifier.height(20.dp))

            if (history.isEmpty()) {
                Text("No quizzes played yet", color = TextMuted, fontSize = 14.sp)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(history) { tx ->
                        val isCredit = tx.type == "CREDIT" || tx.type == "UNLOCK"
                        LedgerCard {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(tx.referenceId, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("${tx.reason} • ${formatLedgerDate(tx.timestamp)}", color = TextSecondary, fontSize = 12.sp)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                    text = "${if (isCredit) "+" else "-"}${tx.amount}",
                                    color = if (isCredit) SuccessGreen else ErrorRed,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
