/*
 * Shows a full-screen "Get Ready!" countdown for a quiz room, ticking from 5 down to 1 and then
 * calling back so the caller can move on to the quiz. A single coroutine started with the
 * composition owns the countdown state: it pops the number's scale, waits, and decrements. An
 * infinite transition pulses the ring around the number independently of that count. Drawing only
 * reads the two state values and the pulse, so it recomposes as they change.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.BackgroundSurface
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.PrimaryPurple
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import kotlinx.coroutines.delay

/**
 * The room id is only displayed here. onCountdownFinished is invoked once, about 4.6 seconds after
 * the screen first appears, unless the screen leaves composition first.
 */
@Composable
fun QuizStartingScreen(
    roomId: String,
    onCountdownFinished: () -> Unit
) {
    // Start countdown from 5
    val countdownValue = remember { mutableIntStateOf(5) }
    // Holds the pop scale of the number text; it rests at 1 and briefly grows to 1.25 on each
    // tick.
    val scaleAnim = remember { Animatable(1f) }

    // Keyed on Unit, so the countdown starts once per entry into composition and is not restarted
    // by recomposition or by a new roomId. If the screen is removed early, the coroutine is
    // cancelled and the callback never fires.
    LaunchedEffect(Unit) {
        // Each pass takes 300 + 300 + 400 = 1000 ms. Starting at 5, the values 5, 4, 3 and 2 each
        // get one pass, about 4000 ms in total. The value 1 exits the loop without a pop.
        while (countdownValue.intValue > 1) {
            // Pop animation per count
            scaleAnim.animateTo(1.25f, tween(300, easing = FastOutSlowInEasing))
            // The animateTo calls suspend until they finish, so the grow, shrink, pause and
            // decrement happen strictly in that order.
            scaleAnim.animateTo(1.0f, tween(300, easing = FastOutSlowInEasing))
            delay(400)
            countdownValue.intValue -= 1
        }
        // Keep "1" on screen for 600ms before finishing
        delay(600)
        // Reached only after the final 600 ms hold on "1", so the total delay is about 4000 + 600
        // = 4600 ms.
        onCountdownFinished()
    }

    // Runs for as long as the screen is shown, separate from the countdown coroutine.
    val infiniteTransition = rememberInfiniteTransition(label = "ring_glow")
    // With linear easing and reverse repeat, the value goes from 0.95 to 1.08 in 1 s and back in 1
    // s, a 2 s breathing cycle.
    val ringPulse by infiniteTransition.animateFloat(
        initialValue = 0.95f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow"
    )

    // statusBarsPadding comes after the background, so the gradient fills behind the status bar
    // while the content is kept below it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF1B143F), // Deep violet
                        BackgroundDark,
                        Color(0xFF0A0718)
                    )
                )
            )
            .statusBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // Vertical order: room id, title, subtitle, countdown ring, trophy, spaced with fixed
        // Spacer heights.
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // ── TOP Room ID ──
            Text(
                text = "Room ID: $roomId",
                color = GoldPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )

            Spacer(Modifier.height(28.dp))

            // ── TITLE ──
            Text(
                text = "Get Ready!",
                color = TextPrimary,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "The quiz is about to begin",
                color = TextMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(Modifier.height(50.dp))

            // ── CENTER COUNTDOWN NUMBER IN GLOWING NEON CIRCLE ──
            Box(
                modifier = Modifier
                    .scale(ringPulse)
                    .size(190.dp)
                    .shadow(
                        elevation = 36.dp,
                        shape = CircleShape,
                        spotColor = PrimaryPurple
                    )
                    .clip(CircleShape)
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color(0xFF3B1578),
                                BackgroundSurface
                            )
                        )
                    )
                    .border(
                        width = 4.dp,
                        brush = PrimaryGradient,
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Reading scaleAnim.value here makes this text recompose on every animation frame.
                // The ring's scale is applied by the outer Box, so the number is affected by both
                // the pulse and the pop. In the ring's modifier chain, the shadow is drawn before
                // the clip so the glow isn't cut off, and the clip comes before the background so
                // the gradient fill is circular.
                Text(
                    text = countdownValue.intValue.toString(),
                    modifier = Modifier.scale(scaleAnim.value),
                    color = GoldPrimary,
                    fontSize = 72.sp,
                    fontWeight = FontWeight.Black
                )
            }

            Spacer(Modifier.height(60.dp))

            // ── BOTTOM TROPHY ICON BACKGROUND DECOR ──
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(Color(0x227C3AED)),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the trophy as decorative, so accessibility
                // services skip it.
                Image(
                    painter = painterResource(id = com.fenvimex.khelomitra.R.drawable.trophy_gold_3d),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp)
                )
            }
        }
    }
}
