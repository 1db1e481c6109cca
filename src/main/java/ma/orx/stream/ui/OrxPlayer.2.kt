package ma.orx.stream.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.launch
import ma.orx.stream.data.CwEntry
import ma.orx.stream.data.OrxStore
import java.io.IOException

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
    // Null when the context is not an Activity. Window, orientation and PiP calls are then
    // skipped.
    val activity = context as? Activity

    val isMovie = type == "movie"
    // Movies are keyed by id alone and episodes by id, season and episode, e.g. "abc_2_5", so each
    // episode keeps its own saved position.
    val cwKey = if (isMovie) id else "${id}_${season}_$episode"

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
        // The flag is tied to this composable being shown, not to the playing state. It stays set
        // while paused and is cleared on dispose.
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // ── Fetch qualities whenever episode/retry changes ────────────────────────
    LaunchedEffect(type, id, season, episode, readRetryNonce(retryNonce)) {
        // Reset before fetching so errors, sources and the resume flag from the previous episode
        // or attempt don't carry into the new one. The flag is cleared so the new episode can
        // resume once.
        writeResolveError(resolveError, null)
        writeQualities(qualities, emptyMap())
        writePlayerError(playerError, null)
        writeResumed(resumed, false)

        try {
            val data = if (isMovie) {
                ma.orx.stream.data.ExternalScrapers.fetchSources("movie", id)
            } else {
                ma.orx.stream.data.ExternalScrapers.fetchSources("tv", id, season.toString(), episode.toString())
            }
            writeQualities(qualities, data)
            // A successful fetch with no entries is reported as a resolve error, the same as a
            // thrown fetch without a message.
            if (data.isEmpty()) {
                writeResolveError(resolveError, "لا يوجد مصادر متاحة")
            }
        } catch (e: Exception) {
            writeResolveError(resolveError, e.message ?: "لا يوجد مصادر متاحة")
        }
    }

    // Choose preferred quality when qualities change
    LaunchedEffect(qualities.value) {
        if (!qualities.value.isNullOrEmpty()) {
            val prebuilt = qualities.value.orEmpty()
            val preferred = store.preferredQuality
            // Selection order: a stored preference that maps to a non-blank URL, then the last
            // non-blank entry in map order, then "". Example: {"360": u1, "720": u2} with
            // preference "1080" selects "720".
            val sel = preferred?.takeIf { prebuilt[it]?.isNotBlank() == true }
                ?: prebuilt.entries.lastOrNull { it.value.isNotBlank() }?.key
                ?: ""
            writeSelectedQuality(selectedQuality, sel)
        }
    }

    // ── Build the ExoPlayer instance (once) ───────────────────────────────────
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            playWhenReady = true
        }
    }

    // Listen to player state + keep positionMs / durationMs / isBuffering in sync.
    DisposableEffect(player) {
        playerEffect(
            player,
            isPlaying,
            store,
            cwKey,
            isMovie,
            episodeCount,
            episode,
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

    // Saves every 15 s, and only while playing. The loop is cancelled with the effect when the
    // composable leaves.
    LaunchedEffect(player) {
        // Periodic resume-position save while playing.
        launch {
            while (true) {
                kotlinx.coroutines.delay(15_000)
                if (player.isPlaying) {
                    savePosition(
                        player,
                        store,
                        cwKey,
                        type,
                        title,
                        poster,
                        released,
                        durationMs
                    )
                }
            }
        }
    }

    // Load source when qualities / retry changes
    LaunchedEffect(qualities.value, readRetryNonce(retryNonce)) {
        // This always starts from 0 with play on. It reads selectedQuality as it is at launch, but
        // qualityUrl falls back to the stored preference and then the last non-blank entry, so an
        // empty or stale selection still resolves to the same source the selection effect picks.
        startPlayback(player, released, store, qualities, playerError, readSelectedQuality(selectedQuality), 0L, true)
    }

    // ── UI ────────────────────────────────────────────────────────────────────
    BackHandler {
        // Same sequence as the overlay's back action: save the position first, then stop, then
        // close.
        savePosition(player, store, cwKey, type, title, poster, released, durationMs)
        player.stop()
        onClose()
    }

    // Duration in seconds, one decimal
    val speedCalc = if (readDurationMs(durationMs) > 0) String.format("%.1f", readDurationMs(durationMs) / 1000.0) else "0.0"

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // ExoPlayer view: NO built-in controller — we draw our own UI on top.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // ── INVISIBLE CLICK & DOUBLE-TAP CATCHERS ─────────────────────────────
        Row(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { writeControlsVisible(controlsVisible, true) },onDoubleTap = {})
                }
                .pointerInput(Unit) {
                    detectTapGestures(onDoubleTap = { seekBy(player, released, controlsVisible, -10_000L) })
                }
            )
            Box(modifier = Modifier.weight(1f).fillMaxHeight()
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { writeControlsVisible(controlsVisible, true) },
                        onDoubleTap = {})
                }
                .pointerInput(Unit) {
                    detectTapGestures(onDoubleTap = { seekBy(player, released, controlsVisible, 10_000L) })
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
            speedCalc = speedCalc,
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
            onSeekTo = { releasedVal, progressVal ->
                if (!readReleased(released)) {
                    // Progress is a 0..1 fraction of duration, e.g. 0.25 × 3_600_000 = 900_000 ms.
                    // positionMs is set right away so the bar reflects the target without waiting
                    // for a player update.
                    val target = (progressVal * readDurationMs(durationMs)).toLong()
                    try { player.seekTo(target) } catch (e: Exception) {}
                    writePositionMs(positionMs, target)
                }
            },
            onToggleMenu = { writeMenuOpen(menuOpen, !readMenuOpen(menuOpen)) },
            onToggleQualityMenu = { writeQualityMenuOpen(qualityMenuOpen, !readQualityMenuOpen(qualityMenuOpen)) },
            onEnterPip = { enterPip(activity, menuOpen) },
            onSwitchQuality = { q ->
                switchQuality(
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
            connectionSpeedKbpsProvider = { readDurationMs(durationMs) }
        )

        // ── LOW CONNECTION WARNING DIALOG ──────────────────────────────────────
        if (readShowLowConnDialog(showLowConnDialog)) {
            // "Play anyway" clears the error and resumes. "Watch offline" reports through
            // onPlayError, if set, and then closes.
            LowConnectionDialog(
                onPlayAnyway = {
                    writeShowLowConnDialog(showLowConnDialog, false)
                    writePlayerError(playerError, null)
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
    val m = readQualities(qualities) ?: return null
    if (m.isEmpty()) return null
    // Resolution order: the requested quality, then the stored preference, then the last non-blank
    // entry. Blank URLs are skipped at every step. A null or empty map gives null.
    val direct = q?.let { m[it]?.takeIf { v -> v.isNotBlank() } }
    if (direct != null) return direct
    val preferred = store.preferredQuality?.let { m[it]?.takeIf { v -> v.isNotBlank() } }
    if (preferred != null) return preferred
    return m.entries.lastOrNull { it.value.isNotBlank() }?.value
}

private fun isConnectionError(e: Throwable?): Boolean {
    if (e == null) return false
    // Any IOException counts as a connection error. Otherwise the check is a case-insensitive
    // match on the message, and a null message matches nothing.
    if (e is IOException) return true
    val msg = e.message ?: ""
    return msg.contains("Unable to resolve host", ignoreCase = true) ||
           msg.contains("timeout", ignoreCase = true) ||
           msg.contains("connection", ignoreCase = true)
}

fun isNetworkPlaybackError(error: PlaybackException): Boolean {
    // Network failure means either of the two network IO error codes, or an IOException as the
    // cause.
    if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
        error.cause is IOException) {
        return true
    }
    return false
}

private fun buildMediaItem(url: String): MediaItem? {
    if (url.isBlank()) return null
    // Any URL containing "m3u8" anywhere, including the query, is given the HLS MIME type.
    // Everything else is assumed to be MP4.
    val mime = if (url.contains("m3u8")) "application/x-mpegURL" else "video/mp4"
    return try {
        MediaItem.Builder().setUri(url).setMimeType(mime).build()
    } catch (e: Exception) {
        null
    }
}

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
    // Every player call is skipped once released is set, so late UI callbacks never touch a
    // released player.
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
        // Prepare comes before the seek so the seek targets the new item. playWhenReady is set
        // last, after the item and position are in place.
        player.setMediaItem(mediaItem)
        player.prepare()
        if (atMs > 0) player.seekTo(atMs)
        player.playWhenReady = playWhenReady
    } catch (e: Exception) {
        writePlayerError(playerError, "تعذر تشغيل الفيديو")
    }
}

internal fun savePosition(
    player: ExoPlayer,
    store: OrxStore,
    cwKey: String,
    type: String,
    title: String,
    poster: String,
    released: MutableState<Boolean>,
    durationMs: MutableLongState
) {
    if (readReleased(released)) return
    try {
        // Prefer the player's duration and fall back to the last stored one while the player
        // reports none (non-positive). Nothing is saved unless both values are positive, so an
        // item that hasn't started never overwrites saved progress.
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

private fun playerEffect(
    player: ExoPlayer,
    isPlaying: MutableState<Boolean>,
    store: OrxStore,
    cwKey: String,
    isMovie: Boolean,
    episodeCount: Int,
    episode: Int,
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
    // The listener is attached here. The returned result holds it together with everything needed
    // to save the position on dispose.
    val listener = PlayerListener(
        isPlaying, store, cwKey, player, isMovie, episodeCount, episode, onEpisodeChange,
        isBuffering, resumed, playerError, showLowConnDialog
    )
    player.addListener(listener)

    return PlayerDisposeResult(
        player = player,
        listener = listener,
        released = released,
        store = store,
        cwKey = cwKey,
        type = type,
        title = title,
        poster = poster,
        durationMs = durationMs
    )
}

private fun togglePlay(
    player: ExoPlayer,
    released: MutableState<Boolean>,
    playerError: MutableState<String?>,
    controlsVisible: MutableState<Boolean>
) {
    if (readReleased(released)) return
    try {
        when {
            // An ended item does not restart on play() alone, so it is sent back to 0 first.
            player.playbackState == Player.STATE_ENDED -> {
                player.seekTo(0)
                player.play()
            }
            player.isPlaying -> player.pause()
            else -> player.play()
        }
    } catch (e: Exception) {
        // On failure the controls are left as they were and only the error is shown.
        writePlayerError(playerError, "تعذر تشغيل الفيديو")
        return
    }
    writeControlsVisible(controlsVisible, true)
}

private fun seekBy(
    player: ExoPlayer,
    released: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    deltaMs: Long
) {
    if (readReleased(released)) return
    try {
        val pos = player.currentPosition
        // With an unknown duration the upper bound is Long.MAX_VALUE, so only the lower clamp
        // applies. Example: position 4_000 with delta -10_000 gives 0.
        val dur = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        val target = (pos + deltaMs).coerceIn(0L, dur)
        player.seekTo(target)
    } catch (e: Exception) {
        // no-op
    }
    // Controls are shown even when the seek threw.
    writeControlsVisible(controlsVisible, true)
}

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
    // Capture state before startPlayback replaces the media item. The new source then continues
    // from the same point and keeps its paused or playing state, e.g. paused at 62_000 ms means
    // the new quality is prepared at 62_000 ms and stays paused.
    val wasPlaying = try { player.isPlaying } catch (e: Exception) { false }
    val pos = try { player.currentPosition } catch (e: Exception) { 0L }
    writeSelectedQuality(selectedQuality, q)
    // Persist the user's quality choice
    if (q == null) store.setPreferredQuality(null) else store.setPreferredQuality(q)
    writeMenuOpen(menuOpen, false)
    startPlayback(player, released, store, qualities, playerError, q, pos, wasPlaying)
    writeControlsVisible(controlsVisible, true)
}

private fun applyMute(
    player: ExoPlayer,
    muted: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    m: Boolean
) {
    writeMuted(muted, m)
    writeMenuOpen(menuOpen, false)
    // Muting sets volume 0, unmuting restores full volume 1. The muted state and menu are updated
    // even if setting the volume throws.
    val vol = if (m) 0f else 1f
    try { player.volume = vol } catch (e: Exception) { /* no-op */ }
}

private fun enterPip(activity: Activity?, menuOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, false)
    if (activity != null) {
        try {
            // A failure to enter PiP is swallowed. The menu is already closed either way.
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        } catch (err: Exception) { /* no-op */ }
    }
}

private fun setFullscreen(onFullscreenChange: (Boolean) -> Unit, activity: Activity?, fs: Boolean) {
    // The callback runs first, and it runs even when activity is null. Entering fullscreen forces
    // landscape and hides the system bars. Leaving returns the orientation to unspecified and
    // shows the bars.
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
