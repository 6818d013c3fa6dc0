/*
 * Defines a light and a dark Material 3 colour scheme and a root composable that picks one by a
 * boolean flag, defaulting to the system dark-mode setting, then wraps its content in
 * MaterialTheme with that scheme.
 */
package com.valletra.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colour schemes used by CosmeituTheme.
 */

private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFFE85D3F),
    secondary = Color(0xFFBB6E3B),
    background = Color(0xFFF8F3EE),
    surface = Color(0xFFFFFBF7),
    onSurface = Color(0xFF261A17),
)

/**
 * Unlike the light scheme, this one sets onPrimary; every other unset role falls back to
 * darkColorScheme defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFFF785A),
    onPrimary = Color(0xFF1A1110),
    secondary = Color(0xFFFFC08A),
    background = Color(0xFF130F12),
    surface = Color(0xFF1D171B),
    onSurface = Color(0xFFF7EEE9),
)

/**
 * Root theme: dark by default when the system is in dark mode, otherwise light.
 */
@Composable
fun CosmeituTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors
    // Typography is read from the surrounding theme, so text styles pass through unchanged or
    // default to Material's.
    MaterialTheme(
        colorScheme = colors,
        typography = MaterialTheme.typography,
        content = content,
    )
}
