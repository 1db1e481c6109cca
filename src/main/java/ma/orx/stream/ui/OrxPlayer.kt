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
import androidx.compose.runtime.setValue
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

// ─────────────────────────────────────────────────────────────────────
// PLAYER
// ─────────────────────────────────────────────────────────────────────

private const val SEEK_STEP_MS = 10_000L

private fun buildOrxPlayer(context: Context): ExoPlayer {
    // Both timeouts are 15 s. The Referer and User-Agent headers are sent on every request this
    // factory makes.
    val dsFactory = DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(15_000)
        .setDefaultRequestProperties(
            mapOf(
                "Referer" to "https://stream-site.example/",
                "User-Agent" to "Mozilla/5.0 (Linux; Android 14) VIDEO-STREAM/1.0",
            )
        )
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(dsFactory))
        .build()
}

private fun createPlayerView(context: Context, player: ExoPlayer): PlayerView =
    PlayerView(context).apply {
        this.player = player
        // Compose draws its own controls over the view, so the built-in controller is turned off.
        useController = false
        // FIT letterboxes the video so the whole frame stays visible inside the box.
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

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
    // This is null when the context is not an Activity. Orientation and picture-in-picture calls
    // then have no activity to act on.
    val activity = context as? Activity
    val isMovie = type == "movie"
    // Each series episode gets its own resume slot, while a movie has one. For example, type
    // "series", key "abc", episode 3 gives "series:abc:3", and a movie with key "abc" gives
    // "movie:abc".
    val cwKey = if (isMovie) "movie:$key" else "$type:$key:$episode"

    val qualities = remember { mutableStateOf<Map<String, String>?>(null) }
    val resolveError = remember { mutableStateOf<String?>(null) }
    val selectedQuality = remember { mutableStateOf<String?>(null) }
    val muted = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val menuOpen = remember { mutableStateOf(false) }
    val qualityMenuOpen = remember { mutableStateOf(false) }

    val showLowConnDialog = remember { mutableStateOf(false) }

    val playerError = remember { mutableStateOf<String?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    var positionMs by remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    var bufferedMs by remember { mutableLongStateOf(0L) }
    var dtapSide by remember { mutableStateOf(0) }
    val resumed = remember { mutableStateOf(false) }
    var retryNonce by remember { mutableStateOf(0) }
    // This is shared by the handlers and the ticker so that nothing touches the player after
    // release.
    val released = remember { mutableStateOf(false) }

    val player = remember {
        // Isolate player setup: if anything throws (device quirk), we keep the
        // error UI visible instead of crashing the whole process.
        try { buildOrxPlayer(context) } catch (e: Exception) { null }
    }
    // Returning early here means no effects, listeners or ticker are set up without a player.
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
        // Clearing the map before the suspending resolve call means the start-playback effect sees
        // a change of key, even if a retry returns an equal map, so playback restarts.
        qualities.value = null
        resolveError.value = null
        playerError.value = null
        resumed.value = false
        try {
            val res = Repository.resolve(type, key, episode, version)
            if (res.qualities.isEmpty()) {
                resolveError.value = "لا توجد جودات متاحة لهذا العنوان"
            } else {
                qualities.value = res.qualities
            }
        } catch (e: Exception) {
            if (isConnectionError(e)) {
                resolveError.value = "الاتصال ضعيف — تحقق من الإنترنت وحاول مجدداً"
                showLowConnDialog.value = true
            } else {
                // A message containing "503" gets its own daily-limit text. Every other
                // non-connection failure shows the generic load error.
                resolveError.value = if (e.message?.contains("503") == true)
                    "وصلنا للحد الأقصى من المشاهدات اليوم"
                else
                    "تعذر تحميل الفيديو — تحقق من الاتصال وحاول مجدداً"
            }
        }
    }

    // Start / resume playback once a quality map exists.
    LaunchedEffect(qualities.value) {
        // A null map means resolving is still running or has failed. An empty map is turned into
        // resolveError above, so the empty check is only a second guard.
        val q = qualities.value ?: return@LaunchedEffect
        if (q.isEmpty()) return@LaunchedEffect
        if (selectedQuality.value == null) {
            // A stored preference is used only if this title offers it. Otherwise the last key in
            // the map's iteration order is picked. Once a quality has been chosen, later runs of
            // this effect keep it.
            selectedQuality.value = store.preferredQuality?.takeIf { it in q } ?: q.keys.lastOrNull()
        }
        val saved = try { store.savedPosition(cwKey) } catch (e: Exception) { null }
        val at = saved?.positionMs ?: 0L
        startPlayback(player, released, store, qualities, playerError, selectedQuality.value, at, autoPlay = true)
        // This is set only when a saved position above zero exists. The listener clears it as soon
        // as playback actually starts.
        if (at > 0) resumed.value = true
    }

    // Track player state; save position + release on dispose.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
                if (playing) resumed.value = false
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering.value = playbackState == Player.STATE_BUFFERING
                // Auto-advance applies only to series and stops at the last episode, with episodes
                // counted from 1. With episodeCount 12, the end of episode 11 moves to 12, and the
                // end of 12 does nothing.
                if (playbackState == Player.STATE_ENDED && !isMovie && episode < episodeCount) {
                    onEpisodeChange(episode + 1)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                playerError.value = "تعذر تحميل الفيديو — تحقق من الاتصال وحاول مجدداً"
                if (isConnectionError(error)) showLowConnDialog.value = true
            }
        }
        player.addListener(listener)
        onDispose {
            // The position is saved first, while the player can still report it. Then released is
            // set, which ends the ticker loop and blocks the other handlers. The listener is
            // removed before release so no callback fires on a released player.
            savePosition(player, store, cwKey, type, title, poster, released, durationMs)
            released.value = true
            player.removeListener(listener)
            player.release()
        }
    }

    // Position / duration ticker (cheap poll keeps Compose UI in sync).
    LaunchedEffect(player) {
        var lastSaved = 0L
        while (!released.value) {
            try {
                positionMs = player.currentPosition
                // Player duration is negative until the media reports it, so the last positive
                // value is kept rather than dropping back to zero.
                durationMs.longValue = player.duration.takeIf { it > 0 } ?: durationMs.longValue
                bufferedMs = player.bufferedPosition
                // Persist progress every ~10s of playback.
                if (isPlaying.value && positionMs - lastSaved > 10_000L) {
                    savePosition(player, store, cwKey, type, title, poster, released, durationMs)
                    lastSaved = positionMs
                }
            } catch (e: Exception) {
                // Any failing player call ends the ticker for good. Positions are no longer
                // refreshed or saved from here.
                break
            }
            // A 250 ms poll gives four UI updates per second.
            delay(250)
        }
    }

    // Auto-hide the controls while playing and no menu is open.
    LaunchedEffect(controlsVisible.value, isPlaying.value, menuOpen.value, qualityMenuOpen.value) {
        // The effect restarts whenever any key changes, so pausing or opening a menu cancels a
        // pending hide. Controls disappear 3 s after the last such change.
        if (controlsVisible.value && isPlaying.value && !menuOpen.value && !qualityMenuOpen.value) {
            delay(3000)
            controlsVisible.value = false
        }
    }
    // A dtapSide of -1 marks the left half, 1 the right half, and 0 means no hint. The hint clears
    // 600 ms after it is set.
    LaunchedEffect(dtapSide) {
        if (dtapSide != 0) {
            delay(600)
            dtapSide = 0
        }
    }

    // Back is intercepted only in fullscreen, where it leaves fullscreen instead of leaving the
    // screen.
    BackHandler(enabled = fullscreen) {
        setFullscreen(onFullscreenChange, activity, false)
    }

    DisposableEffect(Unit) {
        onDispose {
            // On leaving the player, the activity's orientation lock is reset so a fullscreen
            // landscape setting does not outlive the screen.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // Ratios are clamped to 0..1 and are 0 while duration is unknown. For example, 30000 ms of
    // 120000 ms gives 0.25.
    val ratio = positionMs.toFloat().let { p ->
        if (durationMs.longValue > 0) (p / durationMs.longValue).coerceIn(0f, 1f) else 0f
    }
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
                    createPlayerView(ctx, player)
                } catch (e: Exception) {
                    PlayerView(ctx)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Poster shown until playback starts.
        if (poster != null && positionMs == 0L && !isPlaying.value) {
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
                        .background(OrxColors.playerBtnBg),
                    contentAlignment = Alignment.Center,
                ) {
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
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = { seekBy(player, released, controlsVisible, SEEK_STEP_MS) },
                    modifier = Modifier.size(56.dp).clip(CircleShape).background(OrxColors.playerBtnBg),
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
                    modifier = Modifier.size(56.dp).clip(CircleShape).background(OrxColors.playerBtnBg),
                ) {
                    Icon(Icons.Filled.Replay10, contentDescription = "تراجع", tint = Color.White)
                }
            }
        }

        // Buffering spinner (center, only when actually stuck waiting).
        if (isBuffering.value && playerError.value == null && qualities.value != null) {
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp).align(Alignment.Center),
                color = Color.White, strokeWidth = 4.dp,
            )
        }

        // Top bar: title and overflow menu.
        if (controlsVisible.value) {
            Row(
                modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (isMovie) title else "$title — الحلقة $episode",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                )
                Box {
                    // Opening either menu closes the other, so only one dropdown is ever expanded.
                    IconButton(
                        onClick = {
                            menuOpen.value = !menuOpen.value
                            if (menuOpen.value) qualityMenuOpen.value = false
                            controlsVisible.value = true
                        },
                        modifier = Modifier.size(36.dp).clip(CircleShape).background(OrxColors.playerBtnBg),
                    ) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null, tint = Color.White)
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                    ) {
                        DropdownMenuItem(
                            text = { Text("صورة داخل صورة") },
                            onClick = {
                                menuOpen.value = false
                                enterPip(activity, menuOpen)
                            },
                            leadingIcon = { Icon(Icons.Filled.PictureInPicture, contentDescription = null) },
                        )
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
            // The bottom bar is forced left-to-right so the seek bar and time label keep the same
            // order under a right-to-left locale.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.45f to OrxColors.playerScrim,
                                1f to OrxColors.playerScrim,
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
                    PlayerSeekBar(
                        progress = ratio,
                        buffered = bufferedRatio,
                        onSeek = { fraction ->
                            if (!released.value) {
                                try {
                                    val dur = player.duration
                                    // The fraction is scaled by the live duration. For example,
                                    // 0.5 of 600000 ms seeks to 300000 ms. Taps are ignored while
                                    // duration is unknown.
                                    if (dur > 0) player.seekTo((dur * fraction).toLong())
                                } catch (e: Exception) {
                                }
                                controlsVisible.value = true
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                    val timeLabel = "${formatTime(positionMs)} / ${formatTime(durationMs.longValue)}"
                    Text(timeLabel, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 4.dp))

                    // Quality chip with its picker menu.
                    val qmap = qualities.value ?: emptyMap()
                    if (qmap.isNotEmpty()) {
                        // This falls back to the last key, then to an empty label, until a quality
                        // has been chosen.
                        val currentQuality = selectedQuality.value ?: qmap.keys.lastOrNull() ?: ""
                        Box {
                            Box(
                                Modifier.clip(RoundedCornerShape(999.dp)).background(OrxColors.playerBtnBg)
                                    .clickable {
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
                                                selectedQuality.value = q
                                                val at = player.currentPosition
                                                startPlayback(player, released, store, qualities, playerError, q, at, autoPlay = true)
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
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    playerError.value ?: resolveError.value!!,
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp)).background(OrxColors.darkAccent)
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
