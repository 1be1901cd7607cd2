/*
 * Builds one fixed light Material 3 colour scheme from private named colours and a composable
 * wrapper that applies it, together with a typography whose listed styles have zero letter
 * spacing. Screens wrapped in DalvarioTheme read these values through MaterialTheme. The wrapper
 * always passes LightColors and never reads the system dark-mode setting. Amber is public and sits
 * outside the scheme.
 */
package com.dalvario.kitchen.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * App palette: green primary, grey separators and containers, white surfaces.
 */
val Amber = Color(0xFFF59E0B)

/**
 * These private colours are reachable elsewhere only through the scheme roles they fill below.
 */
private val ExcelGreen  = Color(0xFF107C41)
private val GreenPale   = Color(0xFFD3E8DB)
private val Ink         = Color(0xFF1F1F1F)
private val InkSoft     = Color(0xFF5F5F5F)
private val Line        = Color(0xFFD4D4D4)
private val Grey        = Color(0xFFF3F3F3)
private val ErrorRed    = Color(0xFFB91C1C)

/**
 * Several roles share a colour: background, surface and most container levels are white, while
 * surfaceVariant and surfaceContainerHighest both use Grey.
 */
private val LightColors = lightColorScheme(
    primary = ExcelGreen,
    onPrimary = Color.White,
    primaryContainer = GreenPale,
    onPrimaryContainer = Ink,
    inversePrimary = Color(0xFF7FD1A3),
    secondary = InkSoft,
    onSecondary = Color.White,
    secondaryContainer = GreenPale,
    onSecondaryContainer = Ink,
    background = Color.White,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Grey,
    onSurfaceVariant = InkSoft,
    inverseSurface = Ink,
    inverseOnSurface = Color.White,
    error = ErrorRed,
    outline = Color(0xFF8A8A8A),
    outlineVariant = Line,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Grey,
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
)

// The listed text styles render at letter-spacing 0; this only changes how the letters sit in the
// tightly packed cells, not their size or weight.
@Composable
fun DalvarioTheme(content: @Composable () -> Unit) {
    // Default Material 3 typography; every style not overridden below keeps its default letter
    // spacing.
    val base = Typography()
    val tight = base.copy(
        titleMedium = base.titleMedium.copy(letterSpacing = 0.sp),
        bodyLarge = base.bodyLarge.copy(letterSpacing = 0.sp),
        bodyMedium = base.bodyMedium.copy(letterSpacing = 0.sp),
        bodySmall = base.bodySmall.copy(letterSpacing = 0.sp),
        labelLarge = base.labelLarge.copy(letterSpacing = 0.sp),
    )
    // Content below this call reads the scheme and typography through MaterialTheme.
    MaterialTheme(
        colorScheme = LightColors,
        typography = tight,
        content = content,
    )
}
