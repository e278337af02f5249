/*
 * Supplies a dark-only Material 3 theme. The brand palette is mapped into one fixed color scheme,
 * and the window's system bars are set to the background color after each successful composition.
 */
package com.fenvimex.khelomitra.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Dark-only theme

private val DarkColorScheme = darkColorScheme(
    primary = PrimaryPurple,
    onPrimary = TextPrimary,
    secondary = GoldPrimary,
    onSecondary = BackgroundDark,
    tertiary = PrimaryPurpleLight,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = BackgroundSurface,
    onSurface = TextPrimary,
    surfaceVariant = CardBackground,
    onSurfaceVariant = TextSecondary,
    outline = CardBorder
)

@Composable
fun KheloMitraTheme(content: @Composable () -> Unit) {
    val colorScheme = DarkColorScheme
    val view = LocalView.current

    // Skipped in layout previews, where the view's context is not a real Activity and the cast
    // below would fail.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition of this composable, so the window
        // settings are reapplied each time.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = BackgroundDark.toArgb()
            window.navigationBarColor = BackgroundDark.toArgb()
            // False keeps the status bar icons light, so they stay readable on the dark
            // background.
            WindowCompat.getInsetsController(window, view)
                .isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
