/*
 * Shows a full-screen confirmation that coins were credited, stacking a heading, an amount badge,
 * a short note, an illustration and a continue button in one centred column. The amount arrives as
 * a ready-made string and is shown as given, and the single outgoing signal is the
 * onContinueClicked callback. No state is kept here, so each recomposition draws only from the two
 * parameters, theme colours and drawable resources.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CoinBadgeBg
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.PrimaryPurple
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary

/**
 * creditedAmount is shown verbatim, so any number formatting must happen before the call; when
 * omitted the badge reads 250. onContinueClicked has no default, so every caller must pass one.
 */
@Composable
fun CoinsCreditedScreen(
    creditedAmount: String = "250",
    onContinueClicked: () -> Unit
) {
    // The background is applied before statusBarsPadding, so the dark colour also fills the status
    // bar area while the content is inset below it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // Arrangement.Center centres the whole stack vertically; the fixed gaps between items add
        // up to 8 + 20 + 16 + 32 + 48 = 124 dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "Congratulations!",
                color = TextPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "You won",
                color = TextMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(20.dp))

            // Won amount badge card
            Card(
                colors = CardDefaults.cardColors(containerColor = CoinBadgeBg),
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .border(1.5.dp, GoldPrimary, RoundedCornerShape(20.dp))
            ) {
                // The row wraps its content, so the card widens with the amount's length, e.g.
                // "12500" gives a wider badge than "250".
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
                ) {
                    // The icon is a fixed 32 dp, while the 32 sp amount beside it grows with the
                    // user's font size setting.
                    Image(
                        painter = painterResource(id = R.drawable.gold_coin_3d),
                        contentDescription = "Gold Coin",
                        modifier = Modifier.size(32.dp)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = creditedAmount,
                        color = GoldPrimary,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The embedded line break splits the note after "added" into two lines, spaced by the
            // 20 sp line height.
            Text(
                text = "Coins have been added\nto your wallet.",
                color = TextMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            // 3D Coins Stack illustration
            Image(
                painter = painterResource(id = R.drawable.coin_stack_3d),
                contentDescription = "Coin Stack",
                modifier = Modifier
                    .size(180.dp)
                    .shadow(16.dp, spotColor = GoldPrimary)
            )

            // Below this gap the button draws PrimaryGradient through its modifier and sets its
            // container colour to transparent, so the default filled container does not cover the
            // gradient; a tap calls onContinueClicked directly.
            Spacer(modifier = Modifier.height(48.dp))

            // Continue Game button
            Button(
                onClick = onContinueClicked,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(PrimaryGradient)
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(16.dp),
                        spotColor = PrimaryPurple
                    ),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
            ) {
                // The label colour is given here rather than taken from the button defaults.
                Text(
                    text = "Continue Game",
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
