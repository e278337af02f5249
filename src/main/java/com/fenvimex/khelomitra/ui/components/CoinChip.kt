/*
 * Renders the coin balance as a rounded pill holding a coin image and the number, and hands any
 * tap to the caller's wallet action.
 */
package com.fenvimex.khelomitra.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.ui.theme.CoinBadgeBg
import com.fenvimex.khelomitra.ui.theme.GoldPrimary

/** The coin balance badge of the headers; a click opens the wallet. */
@Composable
fun CoinChip(coinBalance: Long, onWalletClick: () -> Unit) {
    // Clip comes before clickable so the ripple stays inside the 20 dp rounded shape. Padding
    // comes after clickable so the whole pill, padding included, takes taps. The border repeats
    // the same shape so it follows the clipped corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(CoinBadgeBg)
            .border(1.dp, GoldPrimary, RoundedCornerShape(20.dp))
            .clickable { onWalletClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painterResource(R.drawable.gold_coin_3d), contentDescription = "Coins", modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(6.dp))
        // The balance is shown as a raw Long with no digit grouping, so 1500 reads 1500 and a
        // negative balance keeps its minus sign.
        Text("$coinBalance", color = GoldPrimary, fontWeight = FontWeight.Black, fontSize = 15.sp)
    }
}
