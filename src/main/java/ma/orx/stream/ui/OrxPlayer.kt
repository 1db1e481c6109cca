/*
 * Plays one movie or episode in Compose through a Media3 ExoPlayer, with two OrxPlayer entry
 * points. The first resolves a quality map through Repository and draws its own controls. The
 * second fetches sources through ExternalScrapers and passes its state to PlayerOverlay. In both,
 * a keyed effect clears and refetches the quality-to-URL map, a second effect reacts to the new
 * map by calling startPlayback, and a 250 ms ticker copies position, duration and buffer into
 * state. The top-level helpers take the state holders as parameters, and the released flag makes
 * them skip player calls once release has begun.
 */
package ma.orx.stream.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.input.pointer.pointerInput
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ma.orx.stream.data.OrxStore
import ma.orx.stream.data.Repository
import ma.orx.stream.data.formatTime
import ma.orx.stream.ui.theme.OrxColors
import android.app.PictureInPictureParams
import android.view.WindowManager
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import kotlinx.coroutines.launch
import ma.orx.stream.data.CwEntry
import ma.orx.stream.data.ExternalScrapers
import java.io.IOException
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap

// ─────────────────────────────────────────────────────────────────────
// PLAYER
// ─────────────────────────────────────────────────────────────────────

private const val SEEK_STEP_MS = 10_000L

/**
 * Builds the player used by the first OrxPlayer. Each HTTP request made by data sources from this
 * factory gets 15 s connect and read timeouts plus fixed Referer and User-Agent headers.
 */
private fun buildOrxPlayer(context: Context): ExoPlayer {
    val dsFactory = DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(15_000)
        .setDefaultRequestProperties(
            mapOf(
                "Referer" to "https://stream-site.example/",
                "User-Agent" to "Mozilla/5.0 (Linux; Android 14) VIDEO-STREAM/1.0",
            )
        )
    // Plugging the HTTP factory into DefaultMediaSourceFactory means the media items that
    // startPlayback sets later load through these timeouts and headers.
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(dsFactory))
        .build()
}

/**
 * Hosts the player in a PlayerView that fills its AndroidView parent through match-parent layout
 * params.
 */
private fun createPlayerView(context: Context, player: ExoPlayer): PlayerView =
    PlayerView(context).apply {
        this.player = player
        // The built-in controller is off because OrxPlayer draws its own play, seek, quality and
        // fullscreen controls over the view.
        useController = false
        // FIT keeps the whole frame visible and letterboxes it, so a 4:3 video in a 16:9 box gets
        // bars at the sides.
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

/**
 * The first form shows a Compose overlay for play/pause, double-tap seek, quality, mute,
 * picture-in-picture and fullscreen. It saves the resume position under cwKey and calls
 * onEpisodeChange when an episode ends.
 */
@Composable
fun OrxPlayer(
    type: String,
    key: String,
    episode: Int,
    episodeCount: Int,
    title: String,
    version: String = "",
    poster: String?,
    store: OrxStore,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onEpisodeChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val isMovie = type == "movie"
    // Resume key per title or episode. A movie with key abc gives movie:abc, and type series, key
    // abc, episode 3 gives series:abc:3, so each episode keeps its own saved position.
    val cwKey = if (isMovie) "movie:$key" else "$type:$key:$episode"
    // The listener and the dispose save live as long as the player, across episode switches, so
    // they read the current episode and key through these.
    val currentEpisode = rememberUpdatedState(episode)
    val currentCwKey = rememberUpdatedState(cwKey)

    // Quality label to stream URL. Null means the lookup for the current episode has not finished,
    // and the start-playback effect below waits for it.
    val qualities = remember { mutableStateOf<Map<String, String>?>(null) }
    // Error from the quality lookup, kept apart from playerError so the overlay can prefer the
    // playback message when both are set.
    val resolveError = remember { mutableStateOf<String?>(null) }
    // Null until the first non-empty map arrives. After that it keeps the user's pick across
    // episodes, because the resolve effect never clears it.
    val selectedQuality = remember { mutableStateOf<String?>(null) }
    val muted = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val menuOpen = remember { mutableStateOf(false) }
    val qualityMenuOpen = remember { mutableStateOf(false) }

    // Set from both the resolve failure path and the player's onPlayerError when the failure looks
    // like a network problem.
    val showLowConnDialog = remember { mutableStateOf(false) }

    val playerError = remember { mutableStateOf<String?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    // Starts true, but the spinner also needs a non-null quality map, so it stays hidden during
    // the initial lookup.
    val isBuffering = remember { mutableStateOf(true) }
    // The position drives the seek bar, the time label and the poster check, and the ticker
    // rewrites it every 250 ms.
    var positionMs by remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    var bufferedMs by remember { mutableLongStateOf(0L) }
    // Double-tap hint side: -1 for the left half, 1 for the right half, 0 for none. It is reset to
    // 0 by the effect further down.
    var dtapSide by remember { mutableStateOf(0) }
    // True between starting at a saved position and the first moment the player reports it is
    // playing.
    val resumed = remember { mutableStateOf(false) }
    // Bumped by both retry buttons. As a key of the resolve effect, each bump reruns the lookup
    // even when the title and episode are unchanged.
    var retryNonce by remember { mutableStateOf(0) }
    // Set in the dispose block before player.release(). savePosition, startPlayback, togglePlay,
    // seekBy and the ticker loop all check it first, so none of them touches a released player.
    val released = remember { mutableStateOf(false) }

    // Built once per composition and kept across episode switches. Only the media item changes
    // when the episode or quality changes.
    val player = remember {
        // Isolate player setup: if anything throws (device quirk), we keep the
        // error UI visible instead of crashing the whole process.
        try { buildOrxPlayer(context) } catch (e: Exception) { null }
    }
    // With no player, only a 16:9 black box with a message is shown. The early return skips all
    // effects, and since remember keeps the null, this persists for the composable's lifetime.
    if (player == null) {
        Box(
            modifier = modifier.background(Color.Black).aspectRatio(16f / 9f),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "تعذر تشغيل الفيديو على هذا الجهاز",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        return
    }

    // Resolve the available qualities (re-run on retry).
    LaunchedEffect(type, key, episode, version, retryNonce) {
        // Each change of type, key, episode, version or retryNonce cancels the previous run and
        // starts here. It drops the old map and both errors so stale URLs and messages are not
        // shown for the new target.
        qualities.value = null
        resolveError.value = null
        playerError.value = null
        resumed.value = false
        // The cleared map must be composed before an answer lands: a fast one within the same
        // frame would leave that key unchanged, and the next episode would never start.
        withFrameNanos { }
        // Any exception from the lookup lands in the catch below. The map stays null there, so
        // playback never starts from a failed lookup.
        try {
            val res = Repository.resolve(type, key, episode, version)
            // An empty answer is reported as an error and not stored, so the start effect only
            // ever sees a non-empty map from this path.
            if (res.qualities.isEmpty()) {
                resolveError.value = "لا توجد جودات متاحة لهذا العنوان"
            } else {
                qualities.value = res.qualities
            }
        } catch (e: Exception) {
            // IOExceptions and messages about host resolution, timeouts or connections get the
            // connection text and also open the retry dialog.
            if (isConnectionError(e)) {
                resolveError.value = "الاتصال ضعيف — تحقق من الإنترنت وحاول مجدداً"
                showLowConnDialog.value = true
            } else {
                // A failure whose message contains 503 gets its own text. Every other failure gets
                // the generic loading message.
                resolveError.value = if (e.message?.contains("503") == true)
                    "وصلنا للحد الأقصى من المشاهدات اليوم"
                else
                    "تعذر تحميل الفيديو — تحقق من الاتصال وحاول مجدداً"
            }
        }
    }

    // Start / resume playback once a quality map exists.
    LaunchedEffect(qualities.value) {
        // Keyed on the map itself, so this runs once per new answer from the resolve effect. A
        // null map means the lookup is still running.
        val q = qualities.value ?: return@LaunchedEffect
        if (q.isEmpty()) return@LaunchedEffect
        // The first pick is the stored preference if the map has it, else the last key in
        // iteration order. For example, keys 480p and 720p with a stored 1080p pick 720p.
        if (selectedQuality.value == null) {
            selectedQuality.value = store.preferredQuality?.takeIf { it in q } ?: q.keys.lastOrNull()
        }
        // A failing store read is treated like no saved position, so playback starts at 0.
        val saved = try { store.savedPosition(cwKey) } catch (e: Exception) { null }
        val at = saved?.positionMs ?: 0L
        // playWhenReady is true, so a new episode starts playing on its own once the source is
        // prepared.
        startPlayback(player, released, store, qualities, playerError, selectedQuality.value, at, playWhenReady = true)
        // Only a real saved position marks the start as a resume. The listener clears the flag
        // when playback begins.
        if (at > 0) resumed.value = true
    }

    // Track player state; save position + release on dispose.
    DisposableEffect(player) {
        // Added once for the player's lifetime. It reads episode data through the
        // rememberUpdatedState holders, so after an episode switch it still sees the current
        // values.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
                // Once playback is running, a saved-position resume counts as done.
                if (playing) resumed.value = false
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only STATE_BUFFERING shows the spinner. READY, IDLE and ENDED all hide it.
                isBuffering.value = playbackState == Player.STATE_BUFFERING
                // Auto-advance for series: when episode 4 of 10 ends, onEpisodeChange(5) is
                // called. The last episode and movies just stay in the ended state.
                if (playbackState == Player.STATE_ENDED && !isMovie && currentEpisode.value < episodeCount) {
                    onEpisodeChange(currentEpisode.value + 1)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Every playback failure shows the same overlay text. Only network-looking ones
                // also raise the dialog.
                playerError.value = "تعذر تحميل الفيديو — تحقق من الاتصال وحاول مجدداً"
                // The failure sits in the error code or cause, which isConnectionError never reads.
                if (isNetworkPlaybackError(error)) showLowConnDialog.value = true
            }
        }
        player.addListener(listener)
        // The order matters here. The position is saved first, because savePosition returns early
        // once released is true. Then the flag is set, and the listener is removed before the
        // player is released.
        onDispose {
            savePosition(player, store, currentCwKey.value, type, title, poster, released, durationMs)
            released.value = true
            player.removeListener(listener)
            player.release()
        }
    }

    // Position / duration ticker (cheap poll keeps Compose UI in sync). It starts again for each
    // resume key, so each episode counts its saves from its own start.
    LaunchedEffect(player, cwKey) {
        // A local counter per run. Because the effect restarts on each cwKey, the save throttle
        // counts from the start of each episode.
        var lastSaved = 0L
        // The loop ends within one 250 ms tick of dispose setting released. The effect is also
        // cancelled when the composable leaves.
        while (!released.value) {
            try {
                positionMs = player.currentPosition
                // While the player has no duration it reports a non-positive value, and the last
                // positive duration is kept. This stops the seek bar from collapsing to 0 during a
                // source switch.
                durationMs.longValue = player.duration.takeIf { it > 0 } ?: durationMs.longValue
                bufferedMs = player.bufferedPosition
                // Persist progress every ~10s of playback.
                if (isPlaying.value && positionMs - lastSaved > 10_000L) {
                    savePosition(player, store, currentCwKey.value, type, title, poster, released, durationMs)
                    lastSaved = positionMs
                }
            } catch (e: Exception) {
                // Any failing player call ends the ticker until the next episode. Positions are no
                // longer refreshed or saved from here.
                break
            }
            // Four updates a second are enough for the seek bar and time label without recomposing
            // every frame.
            delay(250)
        }
    }

    // Auto-hide the controls while playing and no menu is open.
    LaunchedEffect(controlsVisible.value, isPlaying.value, menuOpen.value, qualityMenuOpen.value) {
        // Restarts whenever one of the four values changes. Pausing or opening a menu cancels the
        // pending hide, and closing the menu starts a fresh 3 s countdown.
        if (controlsVisible.value && isPlaying.value && !menuOpen.value && !qualityMenuOpen.value) {
            delay(3000)
            controlsVisible.value = false
        }
    }
    // Clears the -10/+10 hint 600 ms after it appears. A change of side restarts the timer.
    LaunchedEffect(dtapSide) {
        if (dtapSide != 0) {
            delay(600)
            dtapSide = 0
        }
    }

    // Enabled only in fullscreen. Back then leaves fullscreen and restores orientation and system
    // bars, and the screen is not left.
    BackHandler(enabled = fullscreen) {
        setFullscreen(onFullscreenChange, activity, false)
    }

    // When the player leaves composition, the activity gets its free orientation back, even if it
    // was left in forced landscape.
    DisposableEffect(Unit) {
        onDispose {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // The played fraction for the seek bar. A position of 30 000 with a duration of 120 000 gives
    // 0.25, and an unknown duration gives 0. Clamping keeps a position past the duration at 1.
    val ratio = positionMs.toFloat().let { p ->
        if (durationMs.longValue > 0) (p / durationMs.longValue).coerceIn(0f, 1f) else 0f
    }
    // The same fraction for the buffered position. It is drawn under the played part of the bar.
    val bufferedRatio = bufferedMs.toFloat().let { b ->
        if (durationMs.longValue > 0) (b / durationMs.longValue).coerceIn(0f, 1f) else 0f
    }

    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // The actual video surface.
        AndroidView(
            factory = { ctx ->
                try {
                    // If building the configured view throws, a bare PlayerView without the player
                    // attached is shown, so the surface stays black and the composable does not
                    // crash.
                    createPlayerView(ctx, player)
                } catch (e: Exception) {
                    PlayerView(ctx)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Poster shown until playback starts.
        if (poster != null && positionMs == 0L && !isPlaying.value) {
            // Covers the video surface until the position moves off 0 or playback starts, so there
            // is no black frame during the first load.
            AsyncImage(
                model = poster,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // Tap / double-tap gesture layer (full-bleed, under controls).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Double taps on the left half seek back 10 s, on the right half forward 10 s,
                    // and set the hint side. A single tap toggles play. Because onDoubleTap is
                    // set, the single tap fires only after the double-tap timeout passes.
                    detectTapGestures(
                        onDoubleTap = { offset ->
                            val width = size.width
                            if (offset.x < width / 2) {
                                seekBy(player, released, controlsVisible, -SEEK_STEP_MS)
                                dtapSide = -1
                            } else {
                                seekBy(player, released, controlsVisible, SEEK_STEP_MS)
                                dtapSide = 1
                            }
                        },
                        onTap = { togglePlay(player, released, playerError, controlsVisible) },
                    )
                }
        )

        // Double-tap seek hint.
        if (dtapSide != 0) {
            // The hint covers the tapped half of the player, with the badge centred in it.
            Box(
                modifier = Modifier
                    .align(if (dtapSide < 0) Alignment.CenterStart else Alignment.CenterEnd)
                    .fillMaxWidth(0.5f)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(OrxColors.PlayerBtnBg),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label matches SEEK_STEP_MS in seconds.
                    Text(
                        if (dtapSide < 0) "-10" else "+10",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Big center play/pause seek buttons
        if (!isPlaying.value && qualities.value != null && playerError.value == null) {
            // Shown when playback is paused or ended, a map exists and there is no playback error.
            // It stays visible even while the auto-hide has hidden the bars.
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = { seekBy(player, released, controlsVisible, SEEK_STEP_MS) },
                    modifier = Modifier.size(56.dp).clip(CircleShape).background(OrxColors.PlayerBtnBg),
                ) {
                    Icon(Icons.Filled.Forward10, contentDescription = null, tint = Color.White)
                }
                IconButton(
                    onClick = { togglePlay(player, released, playerError, controlsVisible) },
                    modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0x8C000000)),
                ) {
                    Icon(
                        imageVector = if (player.playbackState == Player.STATE_ENDED) Icons.Filled.Replay10 else Icons.Filled.PlayArrow,
                        contentDescription = "تشغيل",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White,
                    )
                }
                IconButton(
                    onClick = { seekBy(player, released, controlsVisible, -SEEK_STEP_MS) },
                    modifier = Modifier.size(56.dp).clip(CircleShape).background(OrxColors.PlayerBtnBg),
                ) {
                    Icon(Icons.Filled.Replay10, contentDescription = "تراجع", tint = Color.White)
                }
            }
        }

        // Buffering spinner (center, only when actually stuck waiting).
        if (isBuffering.value && playerError.value == null && qualities.value != null) {
            // Shown only while a map exists and there is no playback error, so a failed lookup
            // shows the error overlay and not an endless spinner.
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp).align(Alignment.Center),
                color = Color.White, strokeWidth = 4.dp,
            )
        }

        // Top bar: title and overflow menu.
        if (controlsVisible.value) {
            // The top bar hides together with the bottom bar when controlsVisible turns false.
            Row(
                modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Series titles get the episode number appended. Movies show the bare title.
                Text(
                    text = if (isMovie) title else "$title — الحلقة $episode",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                )
                Box {
                    // Opening this menu closes the quality menu, so at most one dropdown is open.
                    // Setting controlsVisible keeps the bars up while the menu is open.
                    IconButton(
                        onClick = {
                            menuOpen.value = !menuOpen.value
                            if (menuOpen.value) qualityMenuOpen.value = false
                            controlsVisible.value = true
                        },
                        modifier = Modifier.size(36.dp).clip(CircleShape).background(OrxColors.PlayerBtnBg),
                    ) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null, tint = Color.White)
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                    ) {
                        // Closes the menu and asks the activity for picture-in-picture with
                        // default params. Failures are swallowed in enterPip.
                        DropdownMenuItem(
                            text = { Text("صورة داخل صورة") },
                            onClick = {
                                menuOpen.value = false
                                enterPip(activity, menuOpen)
                            },
                            leadingIcon = { Icon(Icons.Filled.PictureInPicture, contentDescription = null) },
                        )
                        // The label and icon follow the muted state. applyMute turns the volume to
                        // 0 or back to 1.
                        DropdownMenuItem(
                            text = { Text(if (muted.value) "إلغاء الكتم" else "كتم الصوت") },
                            onClick = {
                                menuOpen.value = false
                                applyMute(player, muted, menuOpen, !muted.value)
                            },
                            leadingIcon = {
                                Icon(
                                    if (muted.value) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                                    contentDescription = null,
                                )
                            },
                        )
                    }
                }
            }
        }

        // Bottom control bar, always laid out left-to-right.
        if (controlsVisible.value) {
            // Forcing LTR keeps the seek bar filling from the left and the play button on the
            // left, whatever the layout direction of the app's locale.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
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
                    horizontalArrangement = Arrangement.Start,
                ) {
                    IconButton(
                        onClick = { togglePlay(player, released, playerError, controlsVisible) },
                        modifier = Modifier.size(36.dp),
                    ) {
                        Icon(
                            imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = null, tint = Color.White,
                        )
                    }
                    // A seek fraction becomes a position by multiplying it by the duration. For
                    // example, 0.5 of 600 000 ms seeks to 300 000. Seeks are ignored until the
                    // player knows a positive duration.
                    PlayerSeekBar(
                        progress = ratio,
                        buffered = bufferedRatio,
                        onSeek = { fraction ->
                            if (!released.value) {
                                try {
                                    val dur = player.duration
                                    if (dur > 0) player.seekTo((dur * fraction).toLong())
                                } catch (e: Exception) {
                                }
                                // Touching the bar keeps the controls visible, because the
                                // auto-hide only fires when controlsVisible changes.
                                controlsVisible.value = true
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // The label is rebuilt on each tick from the same position and duration the
                    // bar uses.
                    val timeLabel = "${formatTime(positionMs)} / ${formatTime(durationMs.longValue)}"
                    Text(timeLabel, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 4.dp))

                    // Quality chip with its picker menu.
                    val qmap = qualities.value ?: emptyMap()
                    if (qmap.isNotEmpty()) {
                        // Falls back to the last key when no pick was made yet, and to an empty
                        // label if the map somehow has no keys.
                        val currentQuality = selectedQuality.value ?: qmap.keys.lastOrNull() ?: ""
                        Box {
                            Box(
                                Modifier.clip(RoundedCornerShape(999.dp)).background(OrxColors.PlayerBtnBg)
                                    .clickable {
                                        // Opening the quality menu closes the overflow menu,
                                        // mirroring the overflow button above.
                                        qualityMenuOpen.value = !qualityMenuOpen.value
                                        if (qualityMenuOpen.value) menuOpen.value = false
                                        controlsVisible.value = true
                                    }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(currentQuality, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            DropdownMenu(
                                expanded = qualityMenuOpen.value,
                                onDismissRequest = { qualityMenuOpen.value = false },
                            ) {
                                // One item per quality, in map iteration order, with the current
                                // pick shown in bold.
                                qmap.keys.forEach { q ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                q,
                                                fontWeight = if (q == selectedQuality.value) FontWeight.Bold else FontWeight.Normal,
                                            )
                                        },
                                        onClick = {
                                            qualityMenuOpen.value = false
                                            menuOpen.value = false
                                            if (q != selectedQuality.value) {
                                                // Switching to a new quality reloads the stream at
                                                // the current position and keeps playing. Picking
                                                // the current quality again only closes the menu.
                                                // This path does not write the stored preference.
                                                selectedQuality.value = q
                                                val at = player.currentPosition
                                                startPlayback(player, released, store, qualities, playerError, q, at, playWhenReady = true)
                                            }
                                            controlsVisible.value = true
                                        },
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.width(4.dp))
                    }

                    IconButton(
                        onClick = { setFullscreen(onFullscreenChange, activity, !fullscreen) },
                        modifier = Modifier.size(36.dp),
                    ) {
                        Icon(
                            imageVector = if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                            contentDescription = null, tint = Color.White,
                        )
                    }
                }
            }
        }

        // Error overlay with retry.
        if (resolveError.value != null || playerError.value != null) {
            // Shown when either error is set, over the video and the center controls.
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
            ) {
                // The playback error wins when both are set. The condition above guarantees
                // resolveError is non-null whenever playerError is null.
                Text(
                    playerError.value ?: resolveError.value!!,
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                // Retry clears both errors and the map and then bumps retryNonce. That reruns the
                // resolve effect, and the start effect later sees a new map.
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp)).background(OrxColors.DarkAccent)
                        .clickable { playerError.value = null; resolveError.value = null; qualities.value = null; retryNonce++ }
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text("إعادة المحاولة", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Low connection dialog
        if (showLowConnDialog.value) {
            // The confirm button retries exactly like the overlay button. Dismissing only hides
            // the dialog and leaves any error overlay in place.
            AlertDialog(
                onDismissRequest = { showLowConnDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showLowConnDialog.value = false
                        playerError.value = null; resolveError.value = null; qualities.value = null
                        retryNonce++
                    }) { Text("إعادة المحاولة") }
                },
                dismissButton = {
                    TextButton(onClick = { showLowConnDialog.value = false }) {
                        Text("إلغاء")
                    }
                },
                title = { Text("الاتصال ضعيف") },
                text = { Text("تحقق من الإنترنت وحاول مجدداً") },
            )
        }
    }
}

/**
 * The read/write pairs below only get or set a state holder's value. The second OrxPlayer and the
 * shared helpers access their state through them.
 */
private fun readQualities(state: MutableState<Map<String, String>?>) = state.value

private fun writeQualities(state: MutableState<Map<String, String>?>, map: Map<String, String>?) {
    state.value = map
}

private fun readResolveError(state: MutableState<String?>) = state.value

private fun writeResolveError(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun readSelectedQuality(state: MutableState<String?>) = state.value

private fun writeSelectedQuality(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun readMuted(state: MutableState<Boolean>) = state.value

private fun writeMuted(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readControlsVisible(state: MutableState<Boolean>) = state.value

private fun writeControlsVisible(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readMenuOpen(state: MutableState<Boolean>) = state.value

private fun writeMenuOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readQualityMenuOpen(state: MutableState<Boolean>) = state.value

internal fun writeQualityMenuOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readShowLowConnDialog(state: MutableState<Boolean>) = state.value

internal fun writeShowLowConnDialog(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readIsPlaying(state: MutableState<Boolean>) = state.value

internal fun writeIsPlaying(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readIsBuffering(state: MutableState<Boolean>) = state.value

internal fun writeIsBuffering(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readPlayerError(state: MutableState<String?>) = state.value

internal fun writePlayerError(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun readPositionMs(state: MutableLongState) = state.longValue

private fun writePositionMs(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun readDurationMs(state: MutableLongState) = state.longValue

private fun writeDurationMs(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun readBufferedMs(state: MutableLongState) = state.longValue

private fun writeBufferedMs(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun readDtapSide(state: MutableState<Int>) = state.value

private fun writeDtapSide(state: MutableState<Int>, i: Int) {
    state.value = i
}

internal fun readResumed(state: MutableState<Boolean>) = state.value

internal fun writeResumed(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readRetryNonce(state: MutableState<Int>) = state.value

private fun writeRetryNonce(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun readReleased(state: MutableState<Boolean>) = state.value

internal fun writeReleased(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * The second form has a close callback. Its sources come from ExternalScrapers by id, season and
 * episode, and its controls are drawn by PlayerOverlay from the state read below.
 */
@Composable
fun OrxPlayer(
    type: String,
    id: String,
    season: Int,
    episode: Int,
    title: String,
    poster: String,
    store: OrxStore,
    onClose: () -> Unit,
    onPlayError: (() -> Unit)? = null,
    episodeCount: Int = 1,
    onEpisodeChange: ((Int) -> Unit)? = null,
    isFullscreen: Boolean = false,
    onFullscreenChange: ((Boolean) -> Unit)? = null
) {
    val context = LocalContext.current
    val activity = context as? Activity

    val isMovie = type == "movie"
    // Resume key per title or episode. A movie uses its id, and id 42, season 2, episode 5 gives
    // 42_2_5.
    val cwKey = if (isMovie) id else "${id}_${season}_$episode"
    // The listener and the periodic save live as long as the player, across episode switches, so
    // they read the current episode and key through these.
    val currentEpisode = rememberUpdatedState(episode)
    val currentCwKey = rememberUpdatedState(cwKey)

    // State
    val selectedQuality = remember { mutableStateOf<String?>("") }
    val muted = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val menuOpen = remember { mutableStateOf(false) }
    val qualityMenuOpen = remember { mutableStateOf(false) }
    val showLowConnDialog = remember { mutableStateOf(false) }

    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    val playerError = remember { mutableStateOf<String?>(null) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) } // unknown until player reports it
    val bufferedMs = remember { mutableLongStateOf(0L) }
    val dtapSide = remember { mutableStateOf(0) }
    val resumed = remember { mutableStateOf(false) } // resume from saved position once
    val retryNonce = remember { mutableStateOf(0) } // bumps to force a reload
    val released = remember { mutableStateOf(false) }

    // Qualities (quality -> video URL)
    val qualities = remember { mutableStateOf<Map<String, String>?>(null) }
    val resolveError = remember { mutableStateOf<String?>(null) }

    // Keep screen awake during video playback
    DisposableEffect(context, activity) {
        // The screen is kept on while this player is in composition, and the flag is cleared on
        // dispose. The effect reruns only if the context or activity changes.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // ── Fetch qualities whenever episode/retry changes ────────────────────────
    LaunchedEffect(type, id, season, episode, readRetryNonce(retryNonce)) {
        // Unlike the first form, the map is reset to an empty map and not null. Both the select
        // and load effects treat empty the same as not loaded.
        writeResolveError(resolveError, null)
        writeQualities(qualities, emptyMap())
        writePlayerError(playerError, null)
        writeResumed(resumed, false)
        // The empty map must be composed before an answer lands: an equal answer within the same
        // frame would leave the load effect's key unchanged, and the next episode would never start.
        withFrameNanos { }

        try {
            // Movies are fetched by id only. Episodes also pass the season and episode numbers as
            // strings.
            val data = if (isMovie) {
                ExternalScrapers.fetchSources("movie", id)
            } else {
                ExternalScrapers.fetchSources("tv", id, season.toString(), episode.toString())
            }
            // The answer is stored even when empty, and the empty case also gets an error message.
            writeQualities(qualities, data)
            if (data.isEmpty()) {
                writeResolveError(resolveError, "لا يوجد مصادر متاحة")
            }
        } catch (e: Exception) {
            // A failure's own message is shown when it has one.
            writeResolveError(resolveError, e.message ?: "لا يوجد مصادر متاحة")
        }
    }

    // Choose preferred quality when qualities change
    LaunchedEffect(qualities.value) {
        // Picks the stored preference only if its URL is non-blank, else the last entry with a
        // non-blank URL, else an empty string. For example, a map of 480p to a URL and 1080p to a
        // blank string, with preference 1080p, selects 480p.
        if (!qualities.value.isNullOrEmpty()) {
            val available = qualities.value.orEmpty()
            val preferred = store.preferredQuality
            val sel = preferred?.takeIf { available[it]?.isNotBlank() == true }
                ?: available.entries.lastOrNull { it.value.isNotBlank() }?.key
                ?: ""
            writeSelectedQuality(selectedQuality, sel)
        }
    }

    // ── Build the ExoPlayer instance (once) ───────────────────────────────────
    val player = remember {
        // A plain player without the custom HTTP factory. playWhenReady is set up front, so each
        // prepared source starts playing on its own.
        ExoPlayer.Builder(context).build().apply {
            playWhenReady = true
        }
    }

    // Listen to player state + keep positionMs / durationMs / isBuffering in sync.
    DisposableEffect(player) {
        // Passing this DisposableEffectScope lets playerEffect return the dispose result that ends
        // this effect.
        playerEffect(
            player,
            isPlaying,
            store,
            currentCwKey,
            isMovie,
            episodeCount,
            currentEpisode,
            onEpisodeChange,
            isBuffering,
            resumed,
            playerError,
            showLowConnDialog,
            released,
            type,
            title,
            poster,
            durationMs,
            this
        )
    }

    // Both loops run as long as the player is remembered. The child save loop is cancelled
    // together with the effect.
    LaunchedEffect(player) {
        // Periodic resume-position save while playing.
        launch {
            // Every 15 s, the position is saved only while the player is actually playing. The key
            // comes from currentCwKey, so after an episode switch it is filed under the new
            // episode.
            while (true) {
                delay(15_000)
                if (player.isPlaying) {
                    savePosition(
                        player,
                        store,
                        currentCwKey.value,
                        type,
                        title,
                        poster,
                        released,
                        durationMs
                    )
                }
            }
        }
        // Position / duration ticker, as in the other form; the last positive duration is kept
        // while the player reports none.
        while (!readReleased(released)) {
            // Copies the position, the last positive duration and the buffered position into state
            // four times a second for the overlay.
            writePositionMs(positionMs, player.currentPosition)
            writeDurationMs(durationMs, player.duration.takeIf { it > 0 } ?: readDurationMs(durationMs))
            writeBufferedMs(bufferedMs, player.bufferedPosition)
            delay(250)
        }
    }

    // Load source when qualities / retry changes
    LaunchedEffect(qualities.value, readRetryNonce(retryNonce)) {
        // Nothing to load while the sources are still being fetched or none came back; the fetch
        // effect reports the latter.
        if (readQualities(qualities).isNullOrEmpty()) return@LaunchedEffect
        // Starts the selected quality from 0. If selectedQuality is still empty, qualityUrl falls
        // back to the stored preference and then to the last non-blank URL.
        startPlayback(player, released, store, qualities, playerError, readSelectedQuality(selectedQuality), 0L, true)
    }

    // ── UI ────────────────────────────────────────────────────────────────────
    BackHandler {
        // Back is always handled here. It saves the position, stops playback and closes the
        // player, just like the overlay's back button.
        savePosition(player, store, cwKey, type, title, poster, released, durationMs)
        player.stop()
        onClose()
    }

    // Duration in seconds, one decimal
    val durationSeconds = if (readDurationMs(durationMs) > 0) String.format("%.1f", readDurationMs(durationMs) / 1000.0) else "0.0"

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // ExoPlayer view: NO built-in controller — we draw our own UI on top.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // No built-in controller. PlayerOverlay provides the controls.
                    useController = false
                    // The player is attached once when the view is created. The same remembered
                    // player serves every episode.
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // ── INVISIBLE CLICK & DOUBLE-TAP CATCHERS ─────────────────────────────
        Row(modifier = Modifier.fillMaxSize()) {
            // The left half shows the controls on a single tap. A second pointerInput on the same
            // box turns a double tap into a 10 s backward seek.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { writeControlsVisible(controlsVisible, true) },onDoubleTap = {})
                }
                .pointerInput(Unit) {
                    detectTapGestures(onDoubleTap = { seekBy(player, released, controlsVisible, -SEEK_STEP_MS) })
                }
            )
            // The right half mirrors the left: a single tap shows the controls, and a double tap
            // seeks 10 s forward.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { writeControlsVisible(controlsVisible, true) },
                        onDoubleTap = {})
                }
                .pointerInput(Unit) {
                    detectTapGestures(onDoubleTap = { seekBy(player, released, controlsVisible, SEEK_STEP_MS) })
                }
            )
        }

        // ── OVERLAY & SIDEBAR ─────────────────────────────────────────────────
        PlayerOverlay(
            visible = readControlsVisible(controlsVisible),
            title = title,
            isPlaying = readIsPlaying(isPlaying),
            isBuffering = readIsBuffering(isBuffering),
            positionMs = readPositionMs(positionMs),
            durationMs = readDurationMs(durationMs),
            bufferedMs = readBufferedMs(bufferedMs),
            isFullscreen = isFullscreen,
            muted = readMuted(muted),
            durationSeconds = durationSeconds,
            selectedQuality = readSelectedQuality(selectedQuality),
            qualities = readQualities(qualities) ?: emptyMap(),
            menuOpen = readMenuOpen(menuOpen),
            qualityMenuOpen = readQualityMenuOpen(qualityMenuOpen),
            dtapSide = readDtapSide(dtapSide),
            onBack = {
                savePosition(player, store, cwKey, type, title, poster, released, durationMs)
                player.stop()
                onClose()
            },
            onOpenInExternalPlayer = {
                writeControlsVisible(controlsVisible, true)
                val url = qualityUrl(store, qualities, readSelectedQuality(selectedQuality))
                openInStreamFyPlayer(context, url, type, title, poster)
            },
            onTogglePlay = { togglePlay(player, released, playerError, controlsVisible) },
            onToggleFullscreen = { setFullscreen(onFullscreenChange!!, activity, it) },
            onToggleMute = { applyMute(player, muted, menuOpen, it) },
            onSeekBy = { seekBy(player, released, controlsVisible, it) },
            onSeekTo = { _, progressVal ->
                if (!readReleased(released)) {
                    // Maps the overlay's fraction onto the last known duration. For example, 0.25
                    // of 240 000 ms gives 60 000.
                    val target = (progressVal * readDurationMs(durationMs)).toLong()
                    try { player.seekTo(target) } catch (e: Exception) {}
                    // The position is written at once so the bar moves before the next ticker
                    // update.
                    writePositionMs(positionMs, target)
                }
            },
            onToggleMenu = { writeMenuOpen(menuOpen, !readMenuOpen(menuOpen)) },
            onToggleQualityMenu = { writeQualityMenuOpen(qualityMenuOpen, !readQualityMenuOpen(qualityMenuOpen)) },
            onEnterPip = { enterPip(activity, menuOpen) },
            onSwitchQuality = { q ->
                // With no sources fetched, the overlay's retry fetches them again.
                if (readQualities(qualities).isNullOrEmpty()) writeRetryNonce(retryNonce, readRetryNonce(retryNonce) + 1)
                else switchQuality(
                    player,
                    store,
                    selectedQuality,
                    menuOpen,
                    released,
                    qualities,
                    playerError,
                    controlsVisible,
                    q
                )
            },
            qualitiesProvider = { readQualities(qualities) ?: emptyMap() },
            playerErrorProvider = { readPlayerError(playerError) },
            resolveErrorProvider = { readResolveError(resolveError) },
            durationMsProvider = { readDurationMs(durationMs) }
        )

        // ── LOW CONNECTION WARNING DIALOG ──────────────────────────────────────
        if (readShowLowConnDialog(showLowConnDialog)) {
            // Play anyway clears the error and prepares the same source again. Watch offline
            // reports the failure through onPlayError and closes the player.
            LowConnectionDialog(
                onPlayAnyway = {
                    writeShowLowConnDialog(showLowConnDialog, false)
                    writePlayerError(playerError, null)
                    // A playback error leaves the player idle: preparing again retries the source.
                    player.prepare()
                    player.playWhenReady = true
                    writeIsBuffering(isBuffering, false)
                },
                onWatchOffline = {
                    writeShowLowConnDialog(showLowConnDialog, false)
                    onPlayError?.invoke()
                    onClose()
                }
            )
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun qualityUrl(
    store: OrxStore,
    qualities: MutableState<Map<String, String>?>,
    q: String?
): String? {
    // Lookup order: the requested quality's URL if non-blank, then the stored preference's URL,
    // then the last non-blank URL in the map. A null or empty map gives null.
    val m = readQualities(qualities) ?: return null
    if (m.isEmpty()) return null
    val direct = q?.let { m[it]?.takeIf { v -> v.isNotBlank() } }
    if (direct != null) return direct
    val preferred = store.preferredQuality?.let { m[it]?.takeIf { v -> v.isNotBlank() } }
    if (preferred != null) return preferred
    return m.entries.lastOrNull { it.value.isNotBlank() }?.value
}

/**
 * A throwable counts as a connection error if it is an IOException or its message contains the
 * host-resolution, timeout or connection text in any case. For example, a message "Read timeout"
 * matches.
 */
private fun isConnectionError(e: Throwable?): Boolean {
    if (e == null) return false
    if (e is IOException) return true
    val msg = e.message ?: ""
    return msg.contains("Unable to resolve host", ignoreCase = true) ||
           msg.contains("timeout", ignoreCase = true) ||
           msg.contains("connection", ignoreCase = true)
}

/**
 * A playback error counts as a network failure if it has one of the two network I/O error codes or
 * its cause is an IOException.
 */
fun isNetworkPlaybackError(error: PlaybackException): Boolean {
    if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
        error.cause is IOException) {
        return true
    }
    return false
}

/**
 * A blank URL yields no item. The MIME type comes from a plain substring test, so
 * .../index.m3u8?token=x is loaded as HLS and anything else as MP4.
 */
private fun buildMediaItem(url: String): MediaItem? {
    if (url.isBlank()) return null
    val mime = if (url.contains("m3u8")) "application/x-mpegURL" else "video/mp4"
    return try {
        MediaItem.Builder().setUri(url).setMimeType(mime).build()
    } catch (e: Exception) {
        null
    }
}

/**
 * Loads a quality into the player. It resolves the URL, builds the item, sets and prepares it,
 * seeks if atMs is positive, then applies playWhenReady. Each failure stops early and leaves a
 * message in playerError.
 */
private fun startPlayback(
    player: ExoPlayer,
    released: MutableState<Boolean>,
    store: OrxStore,
    qualities: MutableState<Map<String, String>?>,
    playerError: MutableState<String?>,
    quality: String?,
    atMs: Long,
    playWhenReady: Boolean
) {
    // Once release has begun, nothing is loaded into the player.
    if (readReleased(released)) return
    val url = qualityUrl(store, qualities, quality)
    if (url.isNullOrBlank()) {
        writePlayerError(playerError, "لا توجد جودة قابلة للتشغيل لهذا العنوان")
        return
    }
    val mediaItem = buildMediaItem(url)
    if (mediaItem == null) {
        writePlayerError(playerError, "تعذر تشغيل الفيديو (رابط غير صالح)")
        return
    }
    try {
        player.setMediaItem(mediaItem)
        player.prepare()
        // The seek comes after prepare, and a start at 0 skips it.
        if (atMs > 0) player.seekTo(atMs)
        player.playWhenReady = playWhenReady
    } catch (e: Exception) {
        writePlayerError(playerError, "تعذر تشغيل الفيديو")
    }
}

/**
 * Saves a resume entry only when both the position and the duration are positive. A player that
 * has lost its duration falls back to the ticker's last value, and any store or player failure is
 * ignored.
 */
internal fun savePosition(
    player: ExoPlayer,
    store: OrxStore,
    cwKey: String,
    type: String,
    title: String,
    poster: String?,
    released: MutableState<Boolean>,
    durationMs: MutableLongState
) {
    // Must run before released is set. Both dispose paths call this first for that reason.
    if (readReleased(released)) return
    try {
        val dur = player.duration.takeIf { it > 0 } ?: readDurationMs(durationMs)
        val pos = player.currentPosition
        if (dur > 0 && pos > 0) {
            store.savePosition(
                CwEntry(
                    key = cwKey,
                    type = type,
                    title = title,
                    poster = poster,
                    positionMs = pos,
                    durationMs = dur,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    } catch (e: Exception) {
        // ignore
    }
}

/**
 * Attaches an OrxPlayerListener that gets episode state, a no-op episode callback when none was
 * given, and the error and dialog state. It returns an OrxPlayerDisposable built from the same
 * player, listener and save data.
 */
private fun playerEffect(
    player: ExoPlayer,
    isPlaying: MutableState<Boolean>,
    store: OrxStore,
    cwKey: State<String>,
    isMovie: Boolean,
    episodeCount: Int,
    episode: State<Int>,
    onEpisodeChange: ((Int) -> Unit)?,
    isBuffering: MutableState<Boolean>,
    resumed: MutableState<Boolean>,
    playerError: MutableState<String?>,
    showLowConnDialog: MutableState<Boolean>,
    released: MutableState<Boolean>,
    type: String,
    title: String,
    poster: String,
    durationMs: MutableLongState,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    val listener = OrxPlayerListener(
        isPlaying, store, cwKey, player, isMovie, episodeCount, episode, onEpisodeChange ?: {},
        isBuffering, resumed, playerError, showLowConnDialog
    )
    player.addListener(listener)

    return OrxPlayerDisposable(
        player = player,
        listener = listener,
        releasedState = released,
        store = store,
        cwKey = cwKey,
        type = type,
        title = title,
        poster = poster,
        durationMsState = durationMs
    )
}

/**
 * At the ended state it restarts from 0. Otherwise it toggles between pause and play. Success
 * shows the controls, and a failure sets the error and leaves the controls as they were.
 */
private fun togglePlay(
    player: ExoPlayer,
    released: MutableState<Boolean>,
    playerError: MutableState<String?>,
    controlsVisible: MutableState<Boolean>
) {
    if (readReleased(released)) return
    try {
        when {
            player.playbackState == Player.STATE_ENDED -> {
                player.seekTo(0)
                player.play()
            }
            player.isPlaying -> player.pause()
            else -> player.play()
        }
    } catch (e: Exception) {
        writePlayerError(playerError, "تعذر تشغيل الفيديو")
        return
    }
    writeControlsVisible(controlsVisible, true)
}

/**
 * Seeks by a delta, clamped to the range 0 to the duration. With an unknown duration the upper
 * bound is Long.MAX_VALUE. For example, position 4 000 with -10 000 gives 0, and position 115 000
 * with +10 000 and duration 120 000 gives 120 000.
 */
private fun seekBy(
    player: ExoPlayer,
    released: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    deltaMs: Long
) {
    if (readReleased(released)) return
    try {
        val pos = player.currentPosition
        val dur = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        val target = (pos + deltaMs).coerceIn(0L, dur)
        player.seekTo(target)
    } catch (e: Exception) {
        // no-op
    }
    // The controls are shown even when the seek failed.
    writeControlsVisible(controlsVisible, true)
}

/**
 * Switches to quality q at the current position, playing again only if it was playing before. It
 * also stores q as the preferred quality for later titles.
 */
fun switchQuality(
    player: ExoPlayer,
    store: OrxStore,
    selectedQuality: MutableState<String?>,
    menuOpen: MutableState<Boolean>,
    released: MutableState<Boolean>,
    qualities: MutableState<Map<String, String>?>,
    playerError: MutableState<String?>,
    controlsVisible: MutableState<Boolean>,
    q: String?
) {
    // Read before startPlayback, because setting a new item changes the playing state and the
    // position.
    val wasPlaying = try { player.isPlaying } catch (e: Exception) { false }
    val pos = try { player.currentPosition } catch (e: Exception) { 0L }
    writeSelectedQuality(selectedQuality, q)
    // Persist the user's quality choice
    store.setPreferredQuality(q)
    writeMenuOpen(menuOpen, false)
    startPlayback(player, released, store, qualities, playerError, q, pos, wasPlaying)
    writeControlsVisible(controlsVisible, true)
}

/**
 * The state is written before touching the player, so the menu label flips even if setting the
 * volume fails.
 */
private fun applyMute(
    player: ExoPlayer,
    muted: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    m: Boolean
) {
    writeMuted(muted, m)
    writeMenuOpen(menuOpen, false)
    val vol = if (m) 0f else 1f
    try { player.volume = vol } catch (e: Exception) { /* no-op */ }
}

/**
 * Closes the menu first. Without an activity, or when picture-in-picture is refused, nothing else
 * happens.
 */
private fun enterPip(activity: Activity?, menuOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, false)
    if (activity != null) {
        try {
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        } catch (err: Exception) { /* no-op */ }
    }
}

/**
 * The caller's fullscreen state is updated first, then the orientation is forced to landscape with
 * system bars hidden, or restored with the bars shown.
 */
private fun setFullscreen(onFullscreenChange: (Boolean) -> Unit, activity: Activity?, fs: Boolean) {
    onFullscreenChange.invoke(fs)
    if (activity != null) {
        try {
            if (fs) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                    .hide(WindowInsetsCompat.Type.systemBars())
            } else {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        } catch (err: Exception) { /* no-op */ }
    }
}

// Seek bar that draws the track, buffered and played parts and a thumb, and seeks on tap or
// at the end of a horizontal drag.
@Composable
internal fun PlayerSeekBar(progress: Float, buffered: Float, onSeek: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Fraction under the finger while dragging; null when no drag is in progress.
    val dragFraction = remember { mutableStateOf<Float?>(null) }
    // During a drag the thumb follows the finger. Otherwise it shows the player's progress.
    val shown = dragFraction.value ?: progress

    Box(
        modifier
            .height(28.dp)
            .pointerInput(Unit) {
                // A tap seeks straight to the tapped fraction of the width, clamped to the range 0
                // to 1.
                detectTapGestures { offset ->
                    onSeek((offset.x / size.width).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // A drag starts from the current progress and updates the preview fraction as the
                // finger moves. It calls onSeek once when the drag ends, and a cancelled drag
                // discards the preview.
                detectHorizontalDragGestures(
                    onDragStart = { dragFraction.value = progress },
                    onDragEnd = {
                        dragFraction.value?.let { onSeek(it) }
                        dragFraction.value = null
                    },
                    onDragCancel = { dragFraction.value = null },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        dragFraction.value = (change.position.x / size.width).coerceIn(0f, 1f)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The bar is drawn in layers: the full track, then the buffered part, then the played
        // part, then the thumb.
        Canvas(Modifier.fillMaxWidth().height(4.dp)) {
            val w = size.width; val h = size.height; val y = h / 2f
            drawLine(OrxColors.PlayerSeekTrack, Offset(0f, y), Offset(w, y), strokeWidth = h, cap = StrokeCap.Round)
            // The buffered layer is skipped at 0, so a round cap does not leave a dot at the
            // start.
            if (buffered > 0f) drawLine(OrxColors.PlayerSeekBuffered, Offset(0f, y), Offset(w * buffered, y), strokeWidth = h, cap = StrokeCap.Round)
            drawLine(OrxColors.DarkAccent, Offset(0f, y), Offset(w * shown, y), strokeWidth = h, cap = StrokeCap.Round)
            // The thumb is centred at the shown fraction of the width, so at 0.5 on a 300 px bar
            // it sits at x 150.
            drawCircle(OrxColors.DarkAccent, radius = 7.dp.toPx(), center = Offset(w * shown, y))
        }
    }
}
