/*
 * Shows a full-screen list of claim requests under a back header, with the locked coin total above
 * the list and a NEW CLAIM button pinned below it. All data comes in through parameters: the
 * screen keeps no state of its own and only reports the back tap and the new-claim tap to its
 * caller. Each claim becomes a card with coins, mobile number, date and any remarks on the left,
 * and its status word on the right.
 */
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

import com.fenvimex.khelomitra.data.model.ClaimRequest
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.GoldGradient
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.SuccessGreen
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * The user's claims of winning coins with their review status. lockedWinnings is the part of the
 * winning coins held until the pending claims are reviewed.
 */
@Composable
fun ClaimRequestsScreen(
    claimRequests: List<ClaimRequest>,
    lockedWinnings: Long,
    onBackClick: () -> Unit,
    onSubmitFreezeRequest: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
            BackTitleHeader(title = "Claim Requests", onBackClick = onBackClick)
            Spacer(modifier = Modifier.height(16.dp))
            // lockedWinnings is printed as given, so a value of 0 reads Locked: 0 coins.
            Text("Locked: $lockedWinnings coins", color = GoldPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(16.dp))

            // The list takes the space left above the button.
            Box(modifier = Modifier.weight(1f)) {
                // An empty list shows a single muted line instead of an empty LazyColumn. The NEW
                // CLAIM button below stays usable either way.
                if (claimRequests.isEmpty()) {
                    Text("No claim requests yet", color = TextMuted, fontSize = 14.sp)
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Status is matched as an exact string: APPROVED is green and REJECTED is
                        // red. Any other value, including a pending one or a different case such
                        // as approved, falls to gold.
                        items(claimRequests) { claim ->
                            val statusColor = when (claim.status) {
                                "APPROVED" -> SuccessGreen
                                "REJECTED" -> ErrorRed
                                else -> GoldPrimary
                            }
                            LedgerCard {
                                // weight(1f) gives the text column the space the status column
                                // leaves, so long remarks wrap instead of pushing the status off
                                // the card.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("${claim.requestedCoins} coins", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Text("${claim.mobileNumber} • ${formatLedgerDate(claim.timestamp)}", color = TextSecondary, fontSize = 12.sp)
                                    // Remarks that are empty or only whitespace add no line, so
                                    // such a card keeps its two lines.
                                    if (claim.adminRemarks.isNotBlank()) {
                                        Text(claim.adminRemarks, color = TextMuted, fontSize = 12.sp)
                                    }
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    // The raw status string is printed, so the word shown is the
                                    // same value the colour was chosen from.
                                    Text(claim.status, color = statusColor, fontSize = 13.sp, fontWeight = FontWeight.Black)
                                }
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // The button sits outside the weighted list box, so it stays at the bottom however
            // long the list grows.
            GradientActionButton(text = "NEW CLAIM", onClick = onSubmitFreezeRequest, brush = GoldGradient)
        }
    }
}
