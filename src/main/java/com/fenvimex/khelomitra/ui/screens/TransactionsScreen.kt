/*
 * Draws coin ledgers. TransactionsScreen passes the full list to LedgerScreen, while
 * QuizHistoryScreen reuses LedgerScreen with its own filter, headline and detail functions.
 * LedgerScreen shows a header, then either the empty text or a lazy list of LedgerCard rows, each
 * with the signed amount coloured by type and the date from formatLedgerDate. The header, card,
 * gradient button and date helper are public, so the wallet and other screens share the same look.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.fenvimex.khelomitra.ui.components.AppBackButton
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.SuccessGreen
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * The user's coin ledger, newest first as the feed delivers it. CREDIT and UNLOCK entries add
 * coins, DEBIT and LOCK entries take them.
 */
@Composable
fun TransactionsScreen(
    transactions: List<WalletTransaction>,
    onBackClick: () -> Unit
) {
    // The whole list is shown in the order given, with the reason as headline, the wallet type as
    // detail, and the status under the amount.
    LedgerScreen("Transactions", transactions, "No transactions yet", onBackClick, showStatus = true,
        headline = { it.reason }, detail = { it.walletType })
}

/**
 * A header and a list of ledger entries: each row shows its headline, its detail with the date,
 * and the signed amount (and the status where asked for).
 */
@Composable
fun LedgerScreen(
    title: String,
    entries: List<WalletTransaction>,
    emptyText: String,
    onBackClick: () -> Unit,
    showStatus: Boolean,
    headline: (WalletTransaction) -> String,
    detail: (WalletTransaction) -> String
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
            BackTitleHeader(title = title, onBackClick = onBackClick)
            Spacer(modifier = Modifier.height(20.dp))

            // An empty list shows only emptyText, so each caller picks its own wording, e.g. "No
            // quizzes played yet".
            if (entries.isEmpty()) {
                Text(emptyText, color = TextMuted, fontSize = 14.sp)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(entries) { tx ->
                        val isCredit = tx.type == "CREDIT" || tx.type == "UNLOCK"
                        LedgerCard {
                            // weight(1f) takes the width the amount column leaves, so long
                            // headlines wrap here instead of pushing the amount off the card.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(headline(tx), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("${detail(tx)} • ${formatLedgerDate(tx.timestamp)}", color = TextSecondary, fontSize = 12.sp)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                    text = "${if (isCredit) "+" else "-"}${tx.amount}",
                                    color = if (isCredit) SuccessGreen else ErrorRed,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Black
                                )
                                if (showStatus) Text(tx.status, color = TextMuted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Shared by the wallet, claims, stats and history screens ─────────────────

/** Back button, centred title and a 40dp box that balances the back button. */
@Composable
fun BackTitleHeader(title: String, onBackClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        AppBackButton(onClick = onBackClick)
        Text(text = title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Box(modifier = Modifier.size(40.dp))
    }
}

/** One card row: CardBackground, 1dp CardBorder, 16dp corners. */
@Composable
fun LedgerCard(content: @Composable RowScope.() -> Unit) {
    // The clip comes before the background and border, so both follow the rounded shape; callers
    // get RowScope, so they can use weight to split the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CardBackground)
            .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/** Full-width gradient button whose visible text is its label. */
@Composable
fun GradientActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    brush: Brush = PrimaryGradient
) {
    // The caller's modifier goes first, so a size it sets, such as width(110.dp), bounds the later
    // fillMaxWidth; with the default Modifier the button spans the parent's width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    }
}

/**
 * A new formatter is built on every call, so no SimpleDateFormat instance is shared. The timestamp
 * is read as epoch milliseconds and shown in the default time zone as day, short month name in the
 * device locale, and year, then 12-hour time with an AM/PM marker.
 */
fun formatLedgerDate(timestamp: Long): String =
    SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(timestamp))
