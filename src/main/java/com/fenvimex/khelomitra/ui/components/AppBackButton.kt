/*
 * Draws a square back-arrow icon button that calls onClick when tapped and shows an unbounded
 * ripple. The outer size sets the touch area, the icon is centered inside at iconSize, and tint
 * colors it, white by default.
 */
package com.fenvimex.khelomitra.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.fenvimex.khelomitra.R

@Composable
fun AppBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp = 22.dp,
    tint: Color = Color.White
) {
    // Remembered so the same interaction source survives recompositions and the ripple keeps its
    // press state.
    val interactionSource = remember { MutableInteractionSource() }
    // The ripple radius is fixed at 22.dp and does not follow size or iconSize.
    val rippleIndication = ripple(bounded = false, radius = 22.dp)
    Box(
        modifier = modifier
            .size(size)
            .clickable(
                interactionSource = interactionSource,
                indication = rippleIndication,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow_chevron),
            contentDescription = "Back",
            modifier = Modifier.size(iconSize),
            tint = tint
        )
    }
}
