/*
 * Draws the app's bottom navigation row of four fixed items, Home, Create, Wallet and Profile,
 * each an icon over a label. BottomNavBar passes the caller's selected label and one optional
 * callback per item to NavItem. NavItem decides for each item whether to draw it, how to colour it
 * and whether a click does anything. Selection works by plain string match against the item
 * labels, so selected must be spelled exactly as one of them.
 */
package com.fenvimex.khelomitra.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.ui.theme.BackgroundSurface
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.TextMuted

/**
 * Shared bottom bar. An item shows when it has a callback or is the selected one; the selected
 * item is drawn in GoldPrimary and has no action.
 */
@Composable
fun BottomNavBar(
    selected: String,
    onHomeClick: (() -> Unit)? = null,
    onCreateQuizClick: (() -> Unit)? = null,
    onWalletClick: (() -> Unit)? = null,
    onProfileClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BackgroundSurface)
            .border(1.dp, CardBorder)
            .navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // Items are drawn in this fixed order. A hidden item composes nothing, so it leaves no
        // gap: the items still shown share the width by weight.
        NavItem("🏠", "Home", selected, onHomeClick)
        NavItem("➕", "Create", selected, onCreateQuizClick)
        NavItem("🪙", "Wallet", selected, onWalletClick)
        NavItem("👤", "Profile", selected, onProfileClick)
    }
}

/**
 * Composes one item as a weighted column in the bar's row. It returns early without drawing
 * anything when the item has no callback and is not the selected one.
 */
@Composable
private fun RowScope.NavItem(icon: String, label: String, selected: String, onClick: (() -> Unit)?) {
    // The match is case-sensitive. selected = "home" marks nothing, so a Home item with a null
    // callback would then be hidden too.
    val isSelected = label == selected
    if (onClick == null && !isSelected) return
    // The item stays clickable when selected, so it still shows a ripple, but the guard swallows
    // the click and re-tapping the current screen does nothing.
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable { if (!isSelected) onClick?.invoke() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(icon, fontSize = 20.sp)
        Text(
            text = label,
            color = if (isSelected) GoldPrimary else TextMuted,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
