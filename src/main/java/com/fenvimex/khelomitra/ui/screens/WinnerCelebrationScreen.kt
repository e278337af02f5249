/*
 * Draws the end-of-room celebration: a trophy, the winner's avatar in a gold ring, the name, a
 * prize line and a score line, stacked in one centred column over the dark background. It keeps no
 * state of its own, so everything shown comes from the parameters on each recomposition. Leaving
 * the screen happens only through the onBackHomeClick callback, which the CONTINUE button calls.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.ui.components.AvatarImage
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * The room's winner. prizeCoins is shown as passed; a free room shows no prize. rank is shown as
 * the caller's score, as the caller passes it.
 */
@Composable
fun WinnerCelebrationScreen(
    winnerName: String,
    isWinnerMale: Boolean,
    avatarUrl: String,
    prizeCoins: String,
    isFreePlay: Boolean,
    rank: Int,
    onBackHomeClick: () -> Unit
) {
    // statusBarsPadding keeps the column clear of the status bar, and the dark background still
    // fills the whole screen behind it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // Arrangement.Center with fillMaxSize centres the whole stack vertically, so the fixed
        // spacers below set the gaps between items, not the distance from the top.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.trophy_gold_3d),
                contentDescription = "Trophy",
                modifier = Modifier.size(140.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The avatar component takes gender as text, so the boolean becomes "Male" or
            // "Female"; there is no third value.
            AvatarImage(
                avatarUrl = avatarUrl,
                gender = if (isWinnerMale) "Male" else "Female",
                size = 88.dp,
                showBorder = true,
                borderColor = GoldPrimary
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(winnerName, color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text("Winner", color = TextMuted, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(16.dp))
            // isFreePlay is checked first, so a free room never shows prizeCoins, whatever is
            // passed. For a paid room with prizeCoins "300", the line reads "+300 Winning Coins".
            Text(
                text = if (isFreePlay) "Practice round complete" else "+$prizeCoins Winning Coins",
                color = GoldPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The rank argument is printed unchanged after the label, so a rank of 20 shows as
            // "Your score: 20".
            Text("Your score: $rank", color = TextSecondary, fontSize = 15.sp)
            Spacer(modifier = Modifier.height(36.dp))
            // This button and its callback are the only way off the screen.
            GradientActionButton(text = "CONTINUE", onClick = onBackHomeClick, brush = PrimaryGradient)
        }
    }
}
