/*
 * Defines the app's fixed palette as top-level Compose colors and brushes. Theme.kt maps several
 * of these into the Material dark color scheme, while the gradients and translucent variants are
 * available for direct use.
 */
package com.fenvimex.khelomitra.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ── Base Colors ──────────────────────────────────────────────────────────────
val BackgroundDark       = Color(0xFF090616)   // deep dark purple-black
val BackgroundSurface    = Color(0xFF130E2A)   // slightly lighter surface
val CardBackground       = Color(0xFF1D173C)   // card bg (semi-solid base)
/**
 * Same RGB as CardBackground but with alpha 0xCC (204/255, about 80% opaque), so whatever is
 * behind the card shows through slightly.
 */
val CardBackgroundGlass  = Color(0xCC1D173C)   // translucent card bg

// ── Brand Colors ─────────────────────────────────────────────────────────────
val PrimaryPurple        = Color(0xFF7C3AED)   // rich violet
val PrimaryPurpleLight   = Color(0xFF8B5CF6)
val PrimaryPurpleDark    = Color(0xFF5B21B6)
val GoldPrimary          = Color(0xFFFFD700)   // gold accent
val GoldLight            = Color(0xFFFFE57F)
val GoldDark             = Color(0xFFB78103)
val CoinBadgeBg          = Color(0xFF2A2008)   // dark backdrop for coin badge
val SuccessGreen         = Color(0xFF10B981)
/**
 * Alpha 0x22 (34/255, about 13%) turns SuccessGreen into a faint tint for backgrounds.
 */
val SuccessGreenBg       = Color(0x2210B981)
val ErrorRed             = Color(0xFFEF4444)

// ── Text Colors ──────────────────────────────────────────────────────────────
val TextPrimary          = Color(0xFFFFFFFF)
val TextSecondary        = Color(0xFF9CA3AF)
val TextMuted            = Color(0xFF6B7280)

// ── Border / Outline ─────────────────────────────────────────────────────────
val CardBorder           = Color(0xFF2E2757)

// ── Gradients ────────────────────────────────────────────────────────────────
val PrimaryGradient = Brush.horizontalGradient(
    colors = listOf(Color(0xFF8B5CF6), Color(0xFF6D28D9))
)

val GoldGradient = Brush.horizontalGradient(
    colors = listOf(Color(0xFFFFE066), Color(0xFFF59E0B))
)

/**
 * Fades top to bottom from CardBorder's hue at alpha 0x33 (20%) to BackgroundSurface's hue at
 * alpha 0x11 (about 7%), giving a faint sheen over cards.
 */
val CardGlassGradient = Brush.verticalGradient(
    colors = listOf(
        Color(0x332E2757),
        Color(0x11130E2A)
    )
)
