/*
 * Draws one lazy-grid cell for a player: a 54 dp circular avatar, a name line below it, and gold
 * highlighting plus a YOU badge when the player is the current user. Each call reads the player at
 * the given index from the captured list and computes a self flag once. The border, badge, name
 * colour and name weight all branch on that flag.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.ui.components.AvatarImage
import com.fenvimex.khelomitra.ui.theme.BackgroundSurface
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryPurple
import com.fenvimex.khelomitra.ui.theme.TextPrimary

/**
 * Item content for the lobby's player grid.
 * Captures items and currentUid; index and scope come from the call site.
 */
internal class ItemContentLambda(
    private val items: List<PlayerInRoom>,
    private val currentUid: String
) {
    /**
     * Looks up items[index] directly, so index must lie in 0 until items.size or the lookup
     * throws; the scope parameter is not read.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val player = items[index]
        // A blank uid never counts as self, so an empty currentUid and an empty player uid do not
        // both match and highlight every cell.
        val isSelf = player.uid.isNotBlank() && player.uid == currentUid
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            // The border width and colour switch together, 2 dp gold for self and 1 dp purple
            // otherwise, and use the same CircleShape as the clip so the ring follows the cropped
            // edge.
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(BackgroundSurface)
                    .border(
                        if (isSelf) 2.dp else 1.dp,
                        if (isSelf) GoldPrimary else PrimaryPurple,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // gender is derived from the player's isMale flag.
                AvatarImage(
                    avatarUrl = player.avatarUrl,
                    gender = if (player.isMale) "Male" else "Female",
                    size = 54.dp,
                    showBorder = false
                )
                // The badge is drawn over the avatar inside the same Box, anchored to the bottom
                // centre, and only in the current user's cell.
                if (isSelf) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .clip(RoundedCornerShape(4.dp))
                            .background(GoldPrimary)
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = "YOU",
                            color = Color.Black,
                            fontSize = 7.5.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // A blank name falls back to a 1-based label: index 0 with an empty name shows "Player
            // 1", index 4 shows "Player 5".
            Text(
                text = player.name.ifBlank { "Player ${index + 1}" },
                color = if (isSelf) GoldPrimary else TextPrimary,
                fontSize = 11.sp,
                fontWeight = if (isSelf) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}
