/*
 * Draws the player's controls as layers in one full-size Box: a double-tap hint, a buffering
 * spinner, the top, centre and bottom bars while visible is true, and an error box with a retry
 * button. Position and buffer are turned into 0..1 ratios for PlayerSeekBar, which hands a tapped
 * fraction back through onSeekTo. Whether each menu is open comes from the caller through menuOpen
 * and qualityMenuOpen; every open, dismiss or pick calls the matching toggle, so a menu opens or
 * closes only when the caller flips its flag. The error shown is the player's first, then the one
 * from resolving sources.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ma.orx.stream.data.formatTime
import ma.orx.stream.ui.theme.OrxColors

/**
 * Controls drawn over the video of the id/season player, with the same look as the inline
 * controls of the other OrxPlayer form. It holds no state of its own: every tap goes back through
 * a callback. The spinner, the double-tap hint and the error stay visible while the controls are
 * hidden. durationSeconds and durationMsProvider are handed in by the caller but no control
 * shows them.
 */
@Composable
fun PlayerOverlay(
    visible: Boolean,
    title: String,
    isPlaying: Boolean,
    isBuffering: Boolean,
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    isFullscreen: Boolean,
    muted: Boolean,
    durationSeconds: String,
    selectedQuality: String?,
    qualities: Map<String, String>,
    menuOpen: Boolean,
    qualityMenuOpen: Boolean,
    dtapSide: Int,
    onBack: () -> Unit,
    onOpenInExternalPlayer: () -> Unit,
    onTogglePlay: () -> Unit,
    onToggleFullscreen: (Boolean) -> Unit,
    onToggleMute: (Boolean) -> Unit,
    onSeekBy: (Long) -> Unit,
    onSeekTo: (Boolean, Float) -> Unit,
    onToggleMenu: () -> Unit,
    onToggleQualityMenu: () -> Unit,
    onEnterPip: () -> Unit,
    onSwitchQuality: (String?) -> Unit,
    qualitiesProvider: () -> Map<String, String>,
    playerErrorProvider: () -> String?,
    resolveErrorProvider: () -> String?,
    durationMsProvider: () -> Long,
) {
    // The player's error wins; the resolve error shows only while the player reports none, and
    // with both null no error box is drawn.
    val error = playerErrorProvider() ?: resolveErrorProvider()
    // Same clamped 0..1 ratios as the other form; both are 0 while the duration is unknown.
    val ratio = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    // 30_000 ms buffered of 120_000 ms gives 0.25; a buffer past the duration is capped at 1.
    val bufferedRatio = if (durationMs > 0) (bufferedMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    // Later children draw on top, so the error box lies over the bars, and the bars over the hint
    // and spinner.
    Box(Modifier.fillMaxSize()) {
        // Double-tap seek hint on the half that was tapped.
        if (dtapSide != 0) {
            // The sign of dtapSide picks the edge: negative on the start side, positive on the end
            // side, both following layout direction; 0 hides the hint.
            Box(
                Modifier.align(if (dtapSide < 0) Alignment.CenterStart else Alignment.CenterEnd)
                    .padding(horizontal = 48.dp).size(64.dp).clip(CircleShape).background(OrxColors.PlayerBtnBg),
                contentAlignment = Alignment.Center,
            ) {
                // The label always reads 10 seconds, the same step the centre buttons pass to
                // onSeekBy.
                Text(if (dtapSide < 0) "-10" else "+10", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The spinner is hidden whenever there is an error, so the spinner and the error box never
        // share the centre.
        if (isBuffering && error == null) {
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp).align(Alignment.Center),
                color = Color.White, strokeWidth = 4.dp,
            )
        }

        // All three bars appear and disappear together with visible.
        if (visible) {
            // Top bar: back, title and the overflow menu.
            Row(
                modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back only calls onBack; leaving the player is up to the caller.
                OverlayButton(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", onBack)
                // weight(1f) gives the title all the width between the back button and the menu,
                // and a long title is kept to one line.
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                )
                // The Box anchors the menu to the button, so it opens beside it.
                Box {
                    OverlayButton(Icons.Filled.MoreVert, "خيارات", onToggleMenu)
                    // A tap outside or the back key calls the same toggle as the button, so the
                    // caller's menuOpen is turned off again.
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = onToggleMenu,
                        containerColor = OrxColors.PlayerMenuBg,
                        border = BorderStroke(1.dp, OrxColors.PlayerMenuBorder),
                    ) {
                        // PiP and mute close the menu themselves; the external player does not.
                        OverlayMenuItem("صورة داخل صورة", Icons.Filled.PictureInPicture, onEnterPip)
                        // Label and icon show the current state and the tap asks for the opposite:
                        // with muted true, onToggleMute(false) is sent.
                        OverlayMenuItem(
                            if (muted) "إلغاء الكتم" else "كتم الصوت",
                            if (muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                        ) { onToggleMute(!muted) }
                        OverlayMenuItem("افتح فمشغل آخر", Icons.AutoMirrored.Filled.OpenInNew) {
                            // The menu is closed before the hand-off, so it is not left open when
                            // the user comes back from the other app.
                            onToggleMenu()
                            onOpenInExternalPlayer()
                        }
                    }
                }
            }

            // Center row: back 10 s, play/pause, forward 10 s. Under RTL the first child sits on
            // the right, as in the other form.
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At 56 dp, smaller than the 72 dp play button between the two seek buttons.
                OverlayButton(Icons.Filled.Forward10, "زيد 10 ثواني", { onSeekBy(10_000L) }, 56)
                // clip comes before background, so the dark fill is a circle the size of the
                // button.
                IconButton(
                    onClick = onTogglePlay,
                    modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0x8C000000)),
                ) {
                    // The icon shows the action a tap takes: Pause while playing, PlayArrow while
                    // stopped.
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "وقّف" else "تشغيل",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White,
                    )
                }
                // The negative step seeks back by 10 s.
                OverlayButton(Icons.Filled.Replay10, "رجع 10 ثواني", { onSeekBy(-10_000L) }, 56)
            }

            // Bottom bar, forced left-to-right like the other form's.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // align still works because CompositionLocalProvider adds no layout node, so the
                // Row stays a direct child of the Box; the gradient reaches full scrim by 45% of
                // the bar's height.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.45f to OrxColors.PlayerScrim,
                                1f to OrxColors.PlayerScrim,
                            )
                        )
                        .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The same toggle as the centre button, kept in the bar at 36 dp.
                    IconButton(onClick = onTogglePlay, modifier = Modifier.size(36.dp)) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying) "وقّف" else "تشغيل", tint = Color.White,
                        )
                    }
                    // The bar seeks on tap or when the finger is lifted after a drag.
                    PlayerSeekBar(
                        progress = ratio,
                        buffered = bufferedRatio,
                        onSeek = { fraction -> onSeekTo(true, fraction) },
                        modifier = Modifier.weight(1f),
                    )
                    // durationMs is formatted even while it is 0, though the ratios above stay at
                    // 0 then.
                    Text(
                        "${formatTime(positionMs)} / ${formatTime(durationMs)}",
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )

                    // Quality chip with its picker menu.
                    if (qualities.isNotEmpty()) {
                        // The chip and its menu share a Box so the menu anchors to the chip; with
                        // no qualities neither is drawn.
                        Box {
                            Box(
                                Modifier.clip(RoundedCornerShape(999.dp)).background(OrxColors.PlayerBtnBg)
                                    .clickable(onClick = onToggleQualityMenu)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                            ) {
                                // A null selectedQuality shows an empty chip.
                                Text(selectedQuality.orEmpty(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            DropdownMenu(
                                expanded = qualityMenuOpen,
                                onDismissRequest = onToggleQualityMenu,
                                containerColor = OrxColors.PlayerMenuBg,
                                border = BorderStroke(1.dp, OrxColors.PlayerMenuBorder),
                            ) {
                                // Items come from qualitiesProvider in its key order, while the
                                // chip's presence depends on the qualities parameter; only keys
                                // are read, never the map's values.
                                qualitiesProvider().keys.forEach { q ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                q,
                                                color = Color.White,
                                                fontWeight = if (q == selectedQuality) FontWeight.Bold else FontWeight.Normal,
                                            )
                                        },
                                        // Switching closes only the overflow menu, so the picker is
                                        // closed here.
                                        onClick = {
                                            onToggleQualityMenu()
                                            if (q != selectedQuality) onSwitchQuality(q)
                                        },
                                        modifier = if (q == selectedQuality) Modifier.background(OrxColors.PlayerMenuItemBg) else Modifier,
                                    )
                                }
                            }
                        }
                        // The gap before the fullscreen button exists only while the chip is
                        // drawn.
                        Spacer(Modifier.width(4.dp))
                    }

                    // The wanted state, !isFullscreen, is sent rather than a bare toggle.
                    IconButton(onClick = { onToggleFullscreen(!isFullscreen) }, modifier = Modifier.size(36.dp)) {
                        Icon(
                            imageVector = if (isFullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                            contentDescription = if (isFullscreen) "خرج من الشاشة الكاملة" else "الشاشة الكاملة",
                            tint = Color.White,
                        )
                    }
                }
            }
        }

        // Error with retry. The overlay cannot clear the error, so it is hidden again once a retry
        // has playback running; retry reloads the selected quality, or fetches the sources again when
        // none came.
        if (error != null && !isPlaying) {
            // Centred, and drawn last so it covers whatever bars are visible.
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // Unlike a menu pick, retry calls onSwitchQuality even with the quality already
                // selected, null included.
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp)).background(OrxColors.DarkAccent)
                        .clickable { onSwitchQuality(selectedQuality) }
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                ) {
                    Text("إعادة المحاولة", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Round translucent icon button of the overlay.
@Composable
private fun OverlayButton(icon: ImageVector, description: String, onClick: () -> Unit, sizeDp: Int = 36) {
    // Size defaults to 36 dp; the centre seek buttons pass 56. clip before background makes the
    // fill round.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(sizeDp.dp).clip(CircleShape).background(OrxColors.PlayerBtnBg),
    ) {
        Icon(icon, contentDescription = description, tint = Color.White)
    }
}

/**
 * A menu row with white text and a leading icon; the icon has no description, since the text
 * labels the row.
 */
@Composable
private fun OverlayMenuItem(text: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text, color = Color.White) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null, tint = OrxColors.PlayerMenuLabel) },
    )
}
