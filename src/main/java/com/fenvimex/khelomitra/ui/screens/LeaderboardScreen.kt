/*
 * Shows a two-tab leaderboard: "This Room" ranks the passed-in room players, and "All Time" shows
 * a global list fetched from the user repository when that tab is picked. LeaderboardScreen keeps
 * the selected tab and the fetched global list in Compose state, picks the list to show from the
 * tab, and renders each entry through LeaderboardRowItem. That row component colours and borders
 * the first three ranks differently from the rest.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.repository.UserRepository
import com.fenvimex.khelomitra.ui.components.AppBackButton
import com.fenvimex.khelomitra.ui.components.AvatarImage
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.BackgroundSurface
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.GoldGradient
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary

/**
 * Room players arrive already loaded and are only re-sorted here; a null userRepo leaves the All
 * Time tab on its placeholder row, and currentUserScore is read only for that placeholder on the
 * room tab.
 */
@Composable
fun LeaderboardScreen(
    roomId: String,
    players: List<PlayerInRoom> = emptyList(),
    currentUid: String = "",
    currentUserScore: Int = 0,
    userRepo: UserRepository? = null,
    onBackClicked: () -> Unit,
    onViewWinnerClicked: () -> Unit
) {
    // Tab index: 0 is This Room and 1 is All Time; only these two values are ever assigned, by the
    // tab clicks.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Holds the last fetched global list and starts empty, so All Time shows the placeholder row
    // until the first fetch finishes; the list is kept when switching back to the room tab.
    var allTimePlayers by remember { mutableStateOf(listOf<PlayerInRoom>()) }

    // Fetch the global leaderboard only when the All Time tab is selected and a repository is available
    LaunchedEffect(selectedTab) {
        // The effect is keyed on selectedTab, so every switch to All Time fetches again, and a tab
        // change while the effect runs makes Compose cancel that coroutine and start a new one.
        if (selectedTab == 1 && userRepo != null) {
            // Asks for at most 20 entries; the result is shown in the order it comes back, not
            // re-sorted here.
            allTimePlayers = userRepo.getGlobalLeaderboard(20)
        }
    }

    val displayedPlayers = if (selectedTab == 0) {
        // Highest score first, ties broken by the smaller response time. Example: (70, 1500ms),
        // (50, 800ms), (50, 1200ms) stays in that order, so a faster answer ranks above an equal
        // score. Runs on every recomposition.
        players.sortedWith(compareByDescending<PlayerInRoom> { it.score }.thenBy { it.responseTimeMs })
    } else {
        allTimePlayers
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 1. Header row centered
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The title sits between the back button and a fixed 40dp box, so SpaceBetween
                // keeps it near the centre.
                AppBackButton(onClick = onBackClicked)
                Text(
                    text = "Leaderboard",
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                Box(modifier = Modifier.size(40.dp)) // Spacer to balance the back button
            }

            Spacer(modifier = Modifier.height(20.dp))

            // 2. Custom Horizontal Corner Chips Tab Selector
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(CardBackground)
                    .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
                    .padding(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tab 1: This Room
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clip(RoundedCornerShape(10.dp))
                        .then(if (selectedTab == 0) Modifier.background(PrimaryGradient) else Modifier)
                        .clickable { selectedTab = 0 },
                    contentAlignment = Alignment.Center
                ) {
                    // The label colour follows the same selectedTab check as the background, so
                    // the active tab shows the gradient with primary text.
                    Text("This Room", color = if (selectedTab == 0) TextPrimary else TextMuted, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }

                // Tab 2: All Time
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clip(RoundedCornerShape(10.dp))
                        .then(if (selectedTab == 1) Modifier.background(GoldGradient) else Modifier)
                        .clickable { selectedTab = 1 },
                    contentAlignment = Alignment.Center
                ) {
                    // Tapping here changes selectedTab, which both switches displayedPlayers and
                    // restarts the fetch effect above.
                    Text("All Time", color = if (selectedTab == 1) TextPrimary else TextMuted, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // 3. Leaderboard listings
            if (displayedPlayers.isEmpty()) {
                // With no entries, one "You" row at rank 1 is shown instead of an empty area. The
                // room tab shows currentUserScore, while All Time always shows zero coins.
                val scoreLabel = if (selectedTab == 0) "${currentUserScore} Pts" else "0 🪙"
                LeaderboardRowItem(
                    rank = "1",
                    name = "You",
                    score = scoreLabel,
                    avatarUrl = "",
                    isMale = true,
                    isCurrentUser = true
                )
            } else {
                // Rank is the position in displayedPlayers plus one, so for the room tab it comes
                // from the sort above. isMe needs a non-blank uid so that blank uids cannot match
                // the default empty currentUid.
                displayedPlayers.forEachIndexed { index, p ->
                    val isMe = p.uid.isNotBlank() && p.uid == currentUid
                    // The same score field is labelled as points on the room tab and as coins won
                    // on All Time.
                    val scoreLabel = if (selectedTab == 0) "${p.score} Pts" else "${p.score} 🪙 Won"
                    LeaderboardRowItem(
                        rank = "${index + 1}",
                        name = "${p.name}${if (isMe) " (You)" else ""}",
                        score = scoreLabel,
                        avatarUrl = p.avatarUrl,
                        isMale = p.isMale,
                        isCurrentUser = isMe
                    )
                    // Added after every row, including the last, before the 30dp gap.
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            // 4. Action button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(16.dp),
                        spotColor = GoldPrimary
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(GoldGradient)
                    .clickable { onViewWinnerClicked() },
                contentAlignment = Alignment.Center
            ) {
                // This button does not depend on the tab and always calls onViewWinnerClicked.
                Text(
                    text = "VIEW WINNER CELEBRATION 🏆",
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                )
            }
        }
    }
}

/**
 * Draws one ranked entry from ready-made display strings. rank is text, and its exact value picks
 * the colour. avatarUrl and isMale are handed to AvatarImage, and isCurrentUser only changes the
 * name colour.
 */
@Composable
fun LeaderboardRowItem(
    rank: String,
    name: String,
    score: String,
    avatarUrl: String = "",
    isMale: Boolean = true,
    isCurrentUser: Boolean = false
) {
    // Only the exact strings "1", "2" and "3" count as top three, so any other text, such as "01",
    // gets the plain style.
    val isTop3 = rank in listOf("1", "2", "3")
    // Each of the first three ranks has its own fixed colour, and everything else is muted. This
    // colour is reused for the badge text, badge tint, avatar ring and top-three border.
    val rankColor = when (rank) {
        "1" -> GoldPrimary
        "2" -> Color(0xFFC0C0C0)
        "3" -> Color(0xFFCD7F32)
        else -> TextMuted
    }

    // The clip and the border use the same 16dp shape so the outline follows the rounded corners.
    // Top-three rows get a thicker border in their rank colour.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(if (isTop3) 1.5.dp else 1.dp, if (isTop3) rankColor else CardBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = CardBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The badge, avatar and name are grouped so that SpaceBetween in the outer row pushes
            // the score to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Rank badge
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(if (isTop3) rankColor.copy(alpha = 0.2f) else BackgroundSurface),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge background is the rank colour at 20% alpha for the top three and a
                    // surface colour otherwise, so the rank text stays readable on it.
                    Text(rank, color = rankColor, fontWeight = FontWeight.Black, fontSize = 14.sp)
                }

                Spacer(modifier = Modifier.width(12.dp))

                // Avatar
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .border(1.dp, rankColor, CircleShape)
                ) {
                    // The boolean is turned into the "Male" or "Female" string that AvatarImage
                    // takes. Its 42dp size matches the clipped box that draws the rank-coloured
                    // ring.
                    AvatarImage(avatarUrl = avatarUrl, gender = if (isMale) "Male" else "Female", size = 42.dp)
                }

                // The name has no width limit, so a long name together with a long score label
                // shares the row width.
                Spacer(modifier = Modifier.width(12.dp))

                // Name
                Text(
                    name,
                    color = if (isCurrentUser) GoldPrimary else TextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }

            // Score
            Text(
                score,
                color = GoldPrimary,
                fontWeight = FontWeight.Black,
                fontSize = 14.sp
            )
        }
    }
}
