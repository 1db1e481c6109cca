/*
 * Reacts to player callbacks for a playback screen. It copies the playing and buffering flags into
 * Compose state and seeks to a saved position on the first ready state. On end it clears the
 * continue-watching entry and may advance the episode. It turns errors into user-facing messages
 * and can raise a low-connection dialog.
 */
package ma.orx.stream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ma.orx.stream.data.OrxStore

/**
 * Mirrors player events into Compose state; resumedState makes the saved-position restore run once
 * per player. The key and episode are read as they are now, since the player outlives episode
 * switches.
 */
class OrxPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val store: OrxStore,
    private val cwKey: State<String>,
    private val player: ExoPlayer,
    private val isMovie: Boolean,
    private val episodeCount: Int,
    private val episode: State<Int>,
    private val onEpisodeChange: (Int) -> Unit,
    private val isBufferingState: MutableState<Boolean>,
    private val resumedState: MutableState<Boolean>,
    private val playerErrorState: MutableState<String?>,
    private val showLowConnDialogState: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        isBufferingState.value = (state == Player.STATE_BUFFERING)
        // READY is the first point where player.duration is known, so the restore waits for it.
        if (state == Player.STATE_READY && !resumedState.value) {
            // restore saved position once we know duration
            try {
                val s = store.savedPosition(cwKey.value)
                val dur = player.duration
                // Seeks only when the saved position is past 5 s and before 95% of duration. For
                // example, a 600000 ms video accepts 5001 to 569999 ms, and otherwise playback
                // stays where the player began.
                if (s != null && dur > 0 && s.positionMs > 5_000 && s.positionMs < dur * 0.95) {
                    player.seekTo(s.positionMs)
                }
            } catch (_: Exception) {}
            // Set outside the try, so a throwing store or seek still counts as the one restore.
            resumedState.value = true
        }
        if (state == Player.STATE_ENDED) {
            // finished → drop saved position + auto-next episode
            try { store.removeFromContinueWatching(cwKey.value) } catch (_: Exception) {}
            // Advances when episodeCount is unknown (0 or less) or the current episode is below
            // it. For example, with 10 episodes it stops after episode 10.
            if (!isMovie && (episodeCount <= 0 || episode.value < episodeCount)) {
                onEpisodeChange(episode.value + 1)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Network-classified errors get a connection message plus the dialog.
        if (isNetworkPlaybackError(error)) {
            playerErrorState.value = "الاتصال ضعيف — تحقق من الإنترنت وحاول مجدداً"
            showLowConnDialogState.value = true
        } else {
            // Other errors show a message carrying the player's error code name.
            playerErrorState.value = "تعذر تشغيل الفيديو (${error.errorCodeName})"
        }
    }
}
