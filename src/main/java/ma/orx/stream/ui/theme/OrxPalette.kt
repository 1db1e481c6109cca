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
     * Reads MaterialTheme, so it can only be called during composition.
     */
    @Composable
    fun isLight(): Boolean = isLightTheme()

    /**
     * Each accessor reads the color scheme, so a scheme change recomposes its callers.
     */
    @Composable fun bg(): Color       = if (isLightTheme()) OrxColors.LightBg        else OrxColors.DarkBg
    @Composable fun card(): Color     = if (isLightTheme()) OrxColors.LightCard      else OrxColors.DarkCard
    @Composable fun card2(): Color    = if (isLightTheme()) OrxColors.LightCard2     else OrxColors.DarkCard2
    @Composable fun bg2(): Color      = if (isLightTheme()) OrxColors.LightBg2       else OrxColors.DarkBg2
    @Composable fun muted(): Color    = if (isLightTheme()) OrxColors.LightMuted     else OrxColors.DarkMuted
    @Composable fun accent(): Color   = if (isLightTheme()) OrxColors.LightAccent    else OrxColors.DarkAccent
    @Composable fun accent2(): Color  = if (isLightTheme()) OrxColors.LightAccent2   else OrxColors.DarkAccent2
    @Composable fun gold(): Color     = if (isLightTheme()) OrxColors.LightGold      else OrxColors.DarkGold
    @Composable fun border(): Color   = if (isLightTheme()) OrxColors.LightBorder    else OrxColors.DarkBorder
    @Composable fun divider(): Color  = if (isLightTheme()) OrxColors.LightDivider   else OrxColors.DarkDivider
    @Composable fun posterBg(): Color = if (isLightTheme()) OrxColors.LightPosterBg  else OrxColors.DarkPosterBg
    @Composable fun navText(): Color  = if (isLightTheme()) OrxColors.LightNavText   else OrxColors.DarkNavText
    @Composable fun desc(): Color     = if (isLightTheme()) OrxColors.LightDesc      else OrxColors.DarkDesc

    // Translucent ghost-style accents
    @Composable fun ghostBg(): Color     = if (isLightTheme()) Color(0x0F000000) else Color.White.copy(alpha = 0.14f)
    /**
     * In light mode these are black at low alpha (bg 0x0F is about 6%, border 0x2E about 18%). In
     * dark mode they are white at 14% and 25%.
     */
    @Composable fun ghostFg(): Color     = if (isLightTheme()) OrxColors.LightText else Color.White
    @Composable fun ghostBorder(): Color = if (isLightTheme()) Color(0x2E000000) else Color.White.copy(alpha = 0.25f)

    /**
     * This is an exact color match. Any scheme whose background is not exactly LightBg, including
     * a custom light one, gets the dark palette.
     */
    @Composable
    private fun isLightTheme(): Boolean = MaterialTheme.colorScheme.background == OrxColors.LightBg
}
