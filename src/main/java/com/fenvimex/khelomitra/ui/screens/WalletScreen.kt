/*
 * Shows the user's wallet: the total and each coin kind as read from UserWallet, a fixed list of
 * coin packs to buy, and a form to claim winning coins to a mobile number. The screen holds only
 * the text of the two claim fields. Buying, claiming and navigation all go out through callbacks,
 * and nothing here changes a balance. The scrolling content takes the height above the bottom
 * navigation bar, which marks Wallet as selected.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.ui.components.BottomNavBar
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.GoldGradient
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

// Coin packs on sale: coins and their price label.
private val coinPacks = listOf(50L to "Rs 50", 100L to "Rs 100", 500L to "Rs 450")

/**
 * Balances by kind, coin packs to buy, and a claim of winning coins paid out to a mobile number.
 * onBuyCoins gets the pack's price label and its coins; onRedeem the claimed coins and the number.
 */
@Composable
fun WalletScreen(
    wallet: UserWallet,
    phoneNumber: String,
    onRedeem: (amount: Long, provider: String) -> Unit,
    onBuyCoins: (provider: String, amount: Long) -> Unit,
    onTransactionsClick: () -> Unit,
    onClaimsClick: () -> Unit,
    onHomeClick: () -> Unit,
    onCreateQuizClick: () -> Unit,
    onProfileClick: () -> Unit
) {
    // Starts empty each time the screen enters composition and keeps whatever is typed; the number
    // keyboard does not stop other characters from being entered.
    var claimAmount by remember { mutableStateOf("") }
    // Keyed on phoneNumber, so the field is prefilled with the account's number and reset to it
    // whenever a different phoneNumber arrives, dropping any edits; otherwise edits are kept.
    var claimPhone by remember(phoneNumber) { mutableStateOf(phoneNumber) }
    // One colour set is shared by both claim fields, so they look alike when focused and when
    // unfocused.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        focusedBorderColor = GoldPrimary,
        unfocusedBorderColor = CardBorder,
        focusedLabelColor = GoldPrimary,
        unfocusedLabelColor = TextMuted
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Weighted so the content scrolls above the nav bar; the padding comes after
            // verticalScroll, so it sits inside the scrolled content and scrolls with it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Wallet", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)

                // Total balance
                LedgerCard {
                    Image(
                        painter = painterResource(id = R.drawable.gold_coin_3d),
                        contentDescription = "Gold Coin",
                        modifier = Modifier.size(40.dp)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text("Total balance", color = TextSecondary, fontSize = 13.sp)
                        // The total is shown as the wallet gives it; it is not summed here from
                        // the four rows below.
                        Text("${wallet.totalBalance}", color = GoldPrimary, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    }
                }

                // Each label and value pair becomes one row, in this fixed order; Locked shows
                // lockedWinningCoins.
                listOf(
                    "Purchased" to wallet.purchasedCoins,
                    "Winning" to wallet.winningCoins,
                    "Bonus" to wallet.bonusCoins,
                    "Locked" to wallet.lockedWinningCoins
                ).forEach { (label, coins) ->
                    LedgerCard {
                        Text(label, color = TextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Text("$coins", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))
                Text("Buy coins", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Black)
                // For example, the third pack draws "500 coins • Rs 450", and its button calls
                // onBuyCoins("Rs 450", 500): the price label first, then the coin count.
                coinPacks.forEach { (coins, price) ->
                    LedgerCard {
                        Text("$coins coins • $price", color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        GradientActionButton(
                            text = "BUY $coins",
                            onClick = { onBuyCoins(price, coins) },
                            modifier = Modifier.width(110.dp),
                            brush = GoldGradient
                        )
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))
                Text("Claim winning coins", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Black)
                // The testTag values on both fields let UI tests find them.
                OutlinedTextField(
                    value = claimAmount,
                    onValueChange = { claimAmount = it },
                    label = { Text("Coins to claim") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth().testTag("claimAmount")
                )
                // Whatever is typed here goes to onRedeem unchanged, spaces included. When CLAIM
                // is pressed, the amount is trimmed and parsed, so " 120 " sends 120 with this
                // number. An amount of "", "12a" or one too large for a Long parses to null, and
                // the tap does nothing and shows no message.
                OutlinedTextField(
                    value = claimPhone,
                    onValueChange = { claimPhone = it },
                    label = { Text("Mobile number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth().testTag("claimPhone")
                )
                // The repository decides whether the amount may be claimed; only a number is sent.
                GradientActionButton(
                    text = "CLAIM",
                    onClick = { claimAmount.trim().toLongOrNull()?.let { onRedeem(it, claimPhone) } }
                )

                Spacer(modifier = Modifier.height(6.dp))
                // The two weighted buttons split the row equally; since GradientActionButton
                // applies the caller's modifier first, the weight holds.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    GradientActionButton(text = "TRANSACTIONS", onClick = onTransactionsClick, modifier = Modifier.weight(1f))
                    GradientActionButton(text = "CLAIM REQUESTS", onClick = onClaimsClick, modifier = Modifier.weight(1f))
                }
            }

            // Wallet is already showing, so its tab gets an empty handler and tapping it does
            // nothing.
            BottomNavBar(
                selected = "Wallet",
                onHomeClick = onHomeClick,
                onCreateQuizClick = onCreateQuizClick,
                onWalletClick = {},
                onProfileClick = onProfileClick
            )
        }
    }
}
