/*
 * Picks one of two fixed Material 3 colour schemes built from OrxColors and wraps content in
 * MaterialTheme with it; isLight is the only switch.
 */
package ma.orx.stream.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The light background must stay exactly OrxColors.LightBg: OrxPalette tells the theme by it.
 */
private val LightScheme = lightColorScheme(
    primary = OrxColors.LightAccent,
    onPrimary = Color.White,
    secondary = OrxColors.LightAccent2,
    background = OrxColors.LightBg,
    onBackground = OrxColors.LightText,
    surface = OrxColors.LightCard,
    onSurface = OrxColors.LightText,
    onSurfaceVariant = OrxColors.LightMuted,
    outline = OrxColors.LightBorder,
)

/**
 * Mirrors LightScheme with the dark colours in each slot. onPrimary stays white in both schemes.
 */
private val DarkScheme = darkColorScheme(
    primary = OrxColors.DarkAccent,
    onPrimary = Color.White,
    secondary = OrxColors.DarkAccent2,
    background = OrxColors.DarkBg,
    onBackground = OrxColors.DarkText,
    surface = OrxColors.DarkCard,
    onSurface = OrxColors.DarkText,
    onSurfaceVariant = OrxColors.DarkMuted,
    outline = OrxColors.DarkBorder,
)

@Composable
fun OrxTheme(isLight: Boolean, content: @Composable () -> Unit) {
    // The schemes are top-level vals, so every call passes one of the same two scheme objects
    // instead of building a new one.
    MaterialTheme(colorScheme = if (isLight) LightScheme else DarkScheme, content = content)
}
