/*
 * Shows a branded splash for a fixed 2.8 seconds and then hands control back through the
 * onSplashFinished callback. A one-shot timer coroutine drives that exit, while an infinite
 * transition keeps the logo pulsing until then. The layout is a full-screen gradient with one
 * centred column: logo, title, tagline, a spinner and a loading label. Nothing on screen tracks
 * real loading; the timer alone decides when the splash ends.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.BackgroundSurface
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import kotlinx.coroutines.delay

/**
 * The caller must do the navigation in onSplashFinished; this composable only signals when its
 * time is up.
 */
@Composable
fun SplashScreen(
    onSplashFinished:  () -> Unit
) {
    // Keyed on Unit, so recompositions (such as every pulse frame) do not restart the timer. If
    // the screen leaves composition before the delay ends, the coroutine is cancelled and the
    // callback never fires.
    LaunchedEffect(Unit) {
        delay(2800)
        onSplashFinished()
    }

    // The label strings only name the animation for tooling and have no effect on behaviour.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // With Reverse mode and 1400 ms per leg, one full grow-and-shrink takes 2800 ms, exactly the
    // splash delay. The logo therefore completes one pulse before the callback fires. The range of
    // 0.96 to 1.04 keeps the size change within 4 percent either way.
    val scale by infiniteTransition.animateFloat(
        initialValue  = 0.96f,
        targetValue   = 1.04f,
        animationSpec = infiniteRepeatable(
            animation  = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // The background is applied before statusBarsPadding, so the gradient fills the area behind
    // the status bar while the content is inset below it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        BackgroundSurface,
                        BackgroundDark,
                        Color(0xFF070412)
                    )
                )
            )
            .statusBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement   = Arrangement.Center,
            horizontalAlignment   = Alignment.CenterHorizontally
        ) {
            // Scale is the first modifier, so the shadow, clip and border all pulse with the logo.
            // The same 36 dp corner shape is used three times so the glow, clipping and gold
            // outline line up.
            Box(
                modifier = Modifier
                    .scale(scale)
                    .size(190.dp)
                    .shadow(
                        elevation    = 32.dp,
                        shape        = RoundedCornerShape(36.dp),
                        spotColor    = GoldPrimary
                    )
                    .clip(RoundedCornerShape(36.dp))
                    .border(
                        2.dp,
                        GoldPrimary,
                        RoundedCornerShape(36.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // fillMaxSize makes the image cover the whole 190 dp box, and the clip above trims
                // its corners.
                Image(
                    painter           = painterResource(id = R.drawable.khelomitra_crown_logo),
                    contentDescription = "Khelo Mitra Crown Logo",
                    modifier          = Modifier.fillMaxSize()
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            Text(
                text          = "KHELO MITRA",
                color         = TextPrimary,
                fontSize      = 34.sp,
                fontWeight    = FontWeight.Black,
                letterSpacing = 3.sp
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text          = "Play. Compete. Win.",
                color         = GoldPrimary,
                fontSize      = 15.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )

            Spacer(modifier = Modifier.height(64.dp))

            // No progress value is passed, so the indicator spins indefinitely; it is decorative
            // only.
            CircularProgressIndicator(
                modifier    = Modifier.size(38.dp),
                color       = GoldPrimary,
                strokeWidth = 3.5.dp
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text       = "Loading Arena...",
                color      = TextMuted,
                fontSize   = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
