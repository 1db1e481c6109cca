/*
 * Shows the player destination by reading its arguments from the back stack entry and hands them
 * to PlayerScreen with a back action that pops the stack. While the destination is shown, it sets
 * the shared fullscreen flag to true and clears it again on leaving.
 */
package ma.orx.stream

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ma.orx.stream.data.OrxStore
import ma.orx.stream.ui.PlayerScreen

internal class PlayerDestinationContent(
    private val store: OrxStore,
    private val navController: NavHostController,
    private val playerFullscreen: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The elvis fallbacks cover a null arguments bundle, and the string fallbacks also cover a
        // missing key, since getInt always returns a non-null Int.
        val type = entry.arguments?.getString("type") ?: "movie"
        val key = entry.arguments?.getString("key") ?: ""
        val episode = entry.arguments?.getInt("episode") ?: 1
        val episodeCount = entry.arguments?.getInt("episodeCount") ?: 0
        val title = entry.arguments?.getString("title") ?: ""
        val version = entry.arguments?.getString("version") ?: ""
        // Player runs fullscreen while this destination is shown
        LaunchedEffect(Unit) { playerFullscreen.value = true }
        // Clearing the flag in onDispose resets it when this destination leaves composition, so
        // screens shown afterwards are not left in fullscreen.
        DisposableEffect(Unit) {
            onDispose { playerFullscreen.value = false }
        }
        PlayerScreen(
            type = type,
            key = key,
            episode = episode,
            episodeCount = episodeCount,
            title = title,
            version = version,
            store = store,
            onBack = { navController.popBackStack() },
        )
    }
}
