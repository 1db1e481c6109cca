/*
 * Tears down a player when its Compose effect leaves composition. It sets the shared released
 * flag, saves the resume position, detaches the listener and then releases the player, in that
 * order. The flag is also passed to savePosition.
 */
package ma.orx.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ma.orx.stream.data.OrxStore

class OrxPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: OrxPlayerListener,
    private val releasedState: MutableState<Boolean>,
    private val store: OrxStore,
    private val cwKey: State<String>,
    private val type: String,
    private val title: String,
    private val poster: String,
    private val durationMsState: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        // Mark released first, before the player is saved and released.
        releasedState.value = true

        // Persist the resume position before releasing the player.
        try {
            // cwKey is read at dispose time, so the position is stored under the key that is
            // current then, not the one at creation.
            savePosition(player, store, cwKey.value, type, title, poster, releasedState, durationMsState)
        } catch (_: Exception) {}
        // Detached before release so this listener gets no more events from this player.
        player.removeListener(listener)
        // A failing release does not propagate out of dispose.
        try { player.release() } catch (_: Exception) {}
    }
}
