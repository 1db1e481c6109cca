/*
 * Holds fixed ARGB color constants in three groups: a dark set, a light set with matching roles,
 * and a player set used regardless of theme. OrxPalette chooses between the dark and light entries
 * during composition, while player colors are read from here directly.
 */
package ma.orx.stream.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each Color literal is packed as 0xAARRGGBB, so the leading byte is alpha; every dark and light
 * entry uses FF and is fully opaque.
 */
object OrxColors {
    // Dark
    val DarkBg       = Color(0xFF07070D)
    val DarkBg2      = Color(0xFF0E0E18)
    val DarkCard     = Color(0xFF151522)
    val DarkCard2    = Color(0xFF1C1C30)
    val DarkText     = Color(0xFFF5F5FA)
    val DarkMuted    = Color(0xFFA2A2B8)
    val DarkAccent   = Color(0xFF7C3AED)
    val DarkAccent2  = Color(0xFFC084FC)
    val DarkGold     = Color(0xFFF5C518)
    val DarkBorder   = Color(0xFF2B2B48)
    val DarkDivider  = Color(0xFF1E1E32)
    val DarkPosterBg = Color(0xFF23233A)
    val DarkNavText  = Color(0xFFD5D5E5)
    val DarkDesc     = Color(0xFFCFCFE0)

    // Light
    val LightBg       = Color(0xFFF3F3F8)
    /**
     * Same value as LightCard, so in the light theme the secondary background and cards have the
     * same color.
     */
    val LightBg2      = Color(0xFFFFFFFF)
    val LightCard     = Color(0xFFFFFFFF)
    val LightCard2    = Color(0xFFECECF4)
    val LightText     = Color(0xFF191926)
    val LightMuted    = Color(0xFF5C5C70)
    val LightAccent   = Color(0xFF6D28D9)
    val LightAccent2  = Color(0xFF7C3AED)
    val LightGold     = Color(0xFFB45309)
    val LightBorder   = Color(0xFFD8D8E6)
    val LightDivider  = Color(0xFFE2E2EC)
    val LightPosterBg = Color(0xFFE8E8F0)
    val LightNavText  = Color(0xFF4A4A60)
    /**
     * Identical to LightNavText; DarkDesc and DarkNavText differ, so these two roles share a color
     * only in light mode.
     */
    val LightDesc     = Color(0xFF4A4A60)

    // Player tokens, shared by both themes.
    val PlayerScrim          = Color(0xD9000000)
    /**
     * Player entries carry partial alpha so they can sit over video: 0x73 is 115/255, about 45%
     * opaque, while the hover variant 0xB3 is about 70%.
     */
    val PlayerBtnBg          = Color(0x73000000)
    val PlayerBtnBgHover     = Color(0xB3000000)
    val PlayerMenuBg         = Color(0xF5141420)
    val PlayerMenuBorder     = Color(0x24FFFFFF)
    val PlayerMenuLabel      = Color(0xFFAAAAAA)
    val PlayerMenuItemBg     = Color(0x14FFFFFF)
    val PlayerSeekTrack      = Color(0x4DFFFFFF)
    val PlayerSeekBuffered   = Color(0x80FFFFFF)
}
