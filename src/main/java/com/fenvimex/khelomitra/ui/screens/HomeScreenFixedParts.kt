/*
 * Holds the fixed composable pieces of the home screen as lambda values in one object: the banner
 * drawn inside its Card, the labels of the join and cancel buttons, the two dialog titles and the
 * field hints. HomeScreen passes these straight into slots, so each value's receiver type has to
 * match its slot. Button contents take RowScope, the Card takes ColumnScope, and dialog titles and
 * text-field labels take no receiver. None of them reads parameters or state, so they draw the
 * same content wherever they are used.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * Every value here captures no state, so each lambda is built once when the object loads and the
 * same instance is reused on every recomposition.
 */
internal object HomeScreenFixedParts {
  /**
   * The ColumnScope receiver ties this content to a Column-based slot; fillMaxSize then takes
   * whatever height that parent gives.
   */
  internal val bannerContent: @Composable ColumnScope.() -> Unit = {
    // Banner Image
        Box(modifier = Modifier.fillMaxSize()) {
            // Crop fills the box and trims the overflow, so a banner of a different aspect ratio
            // leaves no empty bands.
            Image(
                painter = painterResource(id = R.drawable.banner_esports_3d),
                contentDescription = "Esports Arena",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Gradient overlay over the banner
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xEE090616), // Very dark
                                Color(0x881E1538), // Fading
                                Color(0x11000000)  // Nearly transparent
                            )
                        )
                    )
            )

            // Header row: live badge and trophy
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all width left after the fixed 76 dp trophy
                // box, so a long title wraps instead of squeezing the trophy.
                Column(modifier = Modifier.weight(1f)) {
                    // This is the LIVE BATTLE tag. Clip comes first so the gold fill takes the 6
                    // dp rounded shape, and the padding then sits inside the fill around the text.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(GoldPrimary)
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    ) {
                        // The text colour is set explicitly to black instead of a theme colour, so
                        // the text stands against the gold fill.
                        Text(
                            text = "LIVE BATTLE",
                            color = Color.Black,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // The explicit newline always gives two lines, about 44 sp tall at a 22 sp
                    // line height.
                    Text(
                        text = "Mega Quiz\nChampionship",
                        color = TextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 22.sp
                    )
                }
                // Clip and border use the same 16 dp shape so the border follows the clipped
                // corners, and the half-alpha fill lets the banner show through.
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF28194E).copy(alpha = 0.5f))
                        .border(1.2.dp, GoldPrimary.copy(alpha = 0.7f), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // 64 dp inside the 76 dp box leaves 6 dp on each side, which keeps the trophy
                    // clear of the 1.2 dp border and the rounded corners.
                    Image(
                        painter = painterResource(id = R.drawable.trophy_gold_3d),
                        contentDescription = "Gold Trophy",
                        modifier = Modifier.size(64.dp)
                    )
                }
            }
        }
  }

  /**
   * Confirm label of the private-room password dialog; its RowScope receiver matches HomeButton's
   * content slot.
   */
  internal val unlockAndJoinLabel: @Composable RowScope.() -> Unit = {
    Text("UNLOCK & JOIN", color = TextPrimary, fontWeight = FontWeight.Bold)
  }

  /**
   * Dismiss label of the password dialog, passed as TextButton content, whose slot also has a
   * RowScope receiver.
   */
  internal val cancelUnlockLabel: @Composable RowScope.() -> Unit = {
    Text("CANCEL", color = TextSecondary)
  }

  /**
   * Title slot of the password dialog: a lock icon and gold text in a row, centred vertically.
   */
  internal val privateRoomPasswordTitle: @Composable () -> Unit = {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(text = "🔒", fontSize = 18.sp)
      Spacer(modifier = Modifier.width(8.dp))
      Text(
                text = "Private Room Password",
        color = GoldPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
      )
    }
  }

  /**
   * Used as the label slot of the password field, so it shows inside the empty field and moves up
   * once the field has focus or text.
   */
  internal val roomPasswordHint: @Composable () -> Unit = {
    Text(
            text = "Enter room password",
            color = TextMuted
    )
  }

  /**
   * Confirm label of the join-with-code dialog, in the same style as UNLOCK & JOIN.
   */
  internal val joinRoomLabel: @Composable RowScope.() -> Unit = {
    Text("JOIN ROOM", color = TextPrimary, fontWeight = FontWeight.Bold)
  }

  /**
   * Dismiss label of the join-with-code dialog. It has the same text as cancelUnlockLabel but is a
   * separate value.
   */
  internal val cancelJoinLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "CANCEL",
        color = TextSecondary
    )
  }

  /**
   * Title slot of the join-with-code dialog, laid out like privateRoomPasswordTitle but with a key
   * icon.
   */
  internal val joinWithCodeTitle: @Composable () -> Unit = {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(text = "🔑", fontSize = 18.sp)
      Spacer(modifier = Modifier.width(8.dp))
      Text(
        text = "Join with Room Code",
        color = GoldPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
      )
    }
  }

  /**
   * The hint shows both a prefixed code and a bare numeric one.
   */
  internal val roomCodeHint: @Composable () -> Unit = {
    Text(
      text = "e.g. ROOM_123456 or 123456",
      color = TextMuted
    )
  }

  /**
   * Label of the code dialog's password field. HomeScreen sends whatever is typed there, an empty
   * value included, along with the code.
   */
  internal val optionalPasswordHint: @Composable () -> Unit = {
    Text(
      text = "Optional password",
      color = TextMuted
    )
  }

  /**
   * maxLines = 1 keeps the label on one line when its slot is narrow.
   */
  internal val joinLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "JOIN",
      color = TextPrimary,
      fontSize = 13.sp,
      fontWeight = FontWeight.Black,
      maxLines = 1
    )
  }
}
