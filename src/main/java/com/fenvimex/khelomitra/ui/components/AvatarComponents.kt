/*
 * Shows circular user avatars and a picker for choosing one. AvatarImage loads an image URL
 * through Coil and shows a drawable chosen by gender while loading or when loading fails.
 * AvatarPickerGrid gets the avatar URLs for a gender from AvatarAssets and draws each one with
 * AvatarImage in a four-column grid. It marks the entry whose index equals selectedIndex. Taps are
 * passed back to the caller through onAvatarSelected or onUploadPhoto, so the caller owns the
 * selection state and must pass the new index back in.
 */
package com.fenvimex.khelomitra.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.data.model.AvatarAssets
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryPurple

@Composable
fun AvatarImage(
    avatarUrl: String,
    gender: String = "Male",
    size: Dp = 48.dp,
    modifier: Modifier = Modifier,
    showBorder: Boolean = false,
    borderColor: Color = GoldPrimary
) {
    val context = LocalContext.current
    // A blank or whitespace-only URL is swapped for AvatarAssets.defaultAvatar(gender), so the
    // request always has a URL to load.
    val effectiveUrl = avatarUrl.ifBlank { AvatarAssets.defaultAvatar(gender) }
    // Only "Female", in any letter case, picks the female drawable. Any other value, including
    // blank or unexpected text, falls back to the male drawable.
    val fallbackRes = if (gender.equals("Female", ignoreCase = true)) {
        R.drawable.avatar_female_3d
    } else {
        R.drawable.avatar_male_3d
    }

    // The caller's modifier comes first, and the fixed size, circular clip and optional 2dp
    // circular border are added after it. The border follows the same circle as the clipped image.
    val imageModifier = modifier
        .size(size)
        .clip(CircleShape)
        .then(if (showBorder) Modifier.border(2.dp, borderColor, CircleShape) else Modifier)

    // The same gender drawable serves as both placeholder and error image, so a failed load looks
    // the same as one still in progress. The crossfade runs for 300 ms once the real image
    // arrives.
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(effectiveUrl)
            .crossfade(300)
            .error(fallbackRes)
            .placeholder(fallbackRes)
            .build(),
        contentDescription = "Avatar",
        modifier = imageModifier,
        contentScale = ContentScale.Crop
    )
}

@Composable
fun AvatarPickerGrid(
    gender: String,
    selectedIndex: Int,
    onAvatarSelected: (index: Int, url: String) -> Unit,
    onUploadPhoto: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each URL's position in this list is the index reported to onAvatarSelected and compared with
    // selectedIndex, so the caller's index is only meaningful against this same gender's list.
    val avatars = AvatarAssets.allAvatarsForGender(gender)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Choose Your Avatar",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 10.dp)
        )

        // Four fixed columns split the available width equally, with 10dp gaps between cells both
        // across and down.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.height(90.dp),  // 1 row visible, scrollable for more
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Selection is matched by position only. A selectedIndex outside the list, such as -1,
            // leaves every avatar unmarked.
            itemsIndexed(avatars) { index, url ->
                val isSelected = index == selectedIndex
                // Each 72dp cell holds a 64dp image, which leaves a margin for the badge. Clipping
                // before clickable keeps the touch feedback inside the circle.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .clickable { onAvatarSelected(index, url) },
                    contentAlignment = Alignment.Center
                ) {
                    AvatarImage(
                        avatarUrl = url,
                        gender = gender,
                        size = 64.dp,
                        showBorder = isSelected,
                        borderColor = if (isSelected) GoldPrimary else CardBorder
                    )
                    // Checkmark badge for selected
                    if (isSelected) {
                        // The 18dp badge sits at the bottom-right corner of the 72dp cell and
                        // overlaps the edge of the image.
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .align(Alignment.BottomEnd)
                                .background(GoldPrimary, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("✓", color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Because clickable comes before background and padding, taps anywhere on the padded
        // purple pill call onUploadPhoto.
        Row(
            modifier = Modifier
                .clickable { onUploadPhoto() }
                .background(PrimaryPurple.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.nav_profile_3d),
                contentDescription = "Upload",
                modifier = Modifier.size(18.dp),
                tint = PrimaryPurple
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Upload Your Own Photo",
                color = PrimaryPurple,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
