/*
 * Shows OrxPlayer full screen on a black background and keeps landscape and hidden system bars
 * only while this composable stays in composition. The episode number lives in local state: the
 * player reports changes through onEpisodeChange, and the new value flows back as its episode
 * argument. Both the system back action and the player leaving fullscreen end in onBack.
 */
package ma.orx.stream.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import ma.orx.stream.data.OrxStore

/**
 * Full-screen player. Locks screen orientation to landscape, hides system
 * bars while shown and restores both on dispose, and routes the system back
 * action to [onBack].
 */
@OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
fun PlayerScreen(
    type: String,
    key: String,
    episode: Int,
    episodeCount: Int,
    title: String,
    version: String = "",
    store: OrxStore,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // A context that is not an Activity gives null, and the ?. chains below then skip the
    // orientation and system bar changes.
    val activity = context as? Activity
    // Local episode state so the player can switch episodes in place.
    var currentEp by remember { mutableStateOf(episode) }

    // The Unit key runs this setup once on entry and disposes it once on leave, so episode
    // switches do not re-run it.
    DisposableEffect(Unit) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        try {
            val c = activity?.window?.let { WindowInsetsControllerCompat(it, it.decorView) }
            c?.hide(WindowInsetsCompat.Type.systemBars())
        } catch (_: Exception) { /* ignore */ }
        onDispose {
            // Sets UNSPECIFIED rather than a value saved on entry, so the system chooses the
            // orientation again.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            try {
                val c = activity?.window?.let { WindowInsetsControllerCompat(it, it.decorView) }
                c?.show(WindowInsetsCompat.Type.systemBars())
            } catch (_: Exception) { /* ignore */ }
        }
    }

    BackHandler { onBack() }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // remember has no key, so the episode parameter only seeds currentEp. For example,
        // starting at 3, the player reporting 4 sets currentEp to 4 and recomposes in place.
        OrxPlayer(
            type = type,
            key = key,
            episode = currentEp,
            episodeCount = episodeCount,
            title = title,
            version = version,
            poster = null,
            store = store,
            fullscreen = true,
            onFullscreenChange = { fs -> if (!fs) onBack() },
            onEpisodeChange = { currentEp = it },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
