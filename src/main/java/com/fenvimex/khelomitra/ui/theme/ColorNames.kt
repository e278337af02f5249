package com.fenvimex.khelomitra.ui.theme

// The screens also name the colours of Color.kt in lower case; these are the same values.
val backgroundDark = BackgroundDark
val cardBackground = CardBackground
val cardBorder = CardBorder
val primaryPurple = PrimaryPurple
val goldPrimary = GoldPrimary
val textPrimary = TextPrimary
val textMuted = TextMuted
val primaryGradient = PrimaryGradient
val goldGradient = GoldGradient
