/*
 * Resolves each palette role to its light or dark constant on every read inside composition, by
 * checking whether the current Material color scheme's background equals the light background.
 * Each getter reads MaterialTheme.colorScheme, so a composable that uses one recomposes when the
 * scheme changes. The ghost entries are built here from black or white with low alpha instead of
 * coming from OrxColors.
 */
package ma.orx.stream.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Reactive accessors for the Orx palette. Composables reach colors through
 * these instead of [OrxColors] constants, so a runtime theme flip recomposes
 * every visible surface automatically.
 *
 * `isLight` is inferred from `MaterialTheme.colorScheme.background`.
 *
 * Player colors aren't here; they come straight from [OrxColors].
 */
object OrxPalette {
    /**
     * Public wrapper over the private check, for callers that need to branch on the theme beyond
     * the colors offered here.
     */
    @Composable
    fun isLight(): Boolean = isLightTheme()

    /**
     * Any scheme whose background is not exactly LightBg, including one that matches neither
     * palette, resolves to the dark value.
     */
    val bg: Color @Composable get()       = if (isLightTheme()) OrxColors.LightBg        else OrxColors.DarkBg
    val card: Color @Composable get()     = if (isLightTheme()) OrxColors.LightCard      else OrxColors.DarkCard
    val card2: Color @Composable get()    = if (isLightTheme()) OrxColors.LightCard2     else OrxColors.DarkCard2
    val bg2: Color @Composable get()      = if (isLightTheme()) OrxColors.LightBg2       else OrxColors.DarkBg2
    val muted: Color @Composable get()    = if (isLightTheme()) OrxColors.LightMuted     else OrxColors.DarkMuted
    val accent: Color @Composable get()   = if (isLightTheme()) OrxColors.LightAccent    else OrxColors.DarkAccent
    val accent2: Color @Composable get()  = if (isLightTheme()) OrxColors.LightAccent2   else OrxColors.DarkAccent2
    val gold: Color @Composable get()     = if (isLightTheme()) OrxColors.LightGold      else OrxColors.DarkGold
    val border: Color @Composable get()   = if (isLightTheme()) OrxColors.LightBorder    else OrxColors.DarkBorder
    val divider: Color @Composable get()  = if (isLightTheme()) OrxColors.LightDivider   else OrxColors.DarkDivider
    val posterBg: Color @Composable get() = if (isLightTheme()) OrxColors.LightPosterBg  else OrxColors.DarkPosterBg
    val navText: Color @Composable get()  = if (isLightTheme()) OrxColors.LightNavText   else OrxColors.DarkNavText
    val desc: Color @Composable get()     = if (isLightTheme()) OrxColors.LightDesc      else OrxColors.DarkDesc

    // Translucent ghost-style accents
    val ghostBg: Color @Composable get()     = if (isLightTheme()) Color(0x0F000000) else Color.White.copy(alpha = 0.14f)
    val ghostFg: Color @Composable get()     = if (isLightTheme()) OrxColors.LightText else Color.White
    val ghostBorder: Color @Composable get() = if (isLightTheme()) Color(0x2E000000) else Color.White.copy(alpha = 0.25f)

    /**
     * Uses exact Color equality, so a light scheme whose background differs even slightly from
     * LightBg is treated as dark.
     */
    @Composable
    private fun isLightTheme(): Boolean = MaterialTheme.colorScheme.background == OrxColors.LightBg
}
