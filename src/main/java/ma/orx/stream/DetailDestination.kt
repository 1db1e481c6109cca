/*
 * Turns a navigation entry into the detail screen. It reads the type and key arguments and clears
 * the shared full-screen flag. It then gives DetailScreen a play callback that builds the player
 * route.
 */
package ma.orx.stream

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ma.orx.stream.data.OrxStore
import ma.orx.stream.ui.DetailScreen

/**
 * Detail composable destination.
 *
 * Resets the playerFullscreen state whenever the shown type or key changes.
 */
class DetailDestination(
    private val store: OrxStore,
    private val navController: NavHostController,
    private val playerFullscreen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val type = entry.arguments?.getString("type") ?: "movie"
        val key = entry.arguments?.getString("key") ?: ""
        // Leave full-screen mode when a detail entry is shown.
        LaunchedEffect(type, key) { playerFullscreen.value = false }
        // Keyed on type and key, so the callback is rebuilt when the entry changes. Only the title
        // is URL-encoded: episode 2 of 10 titled "A B", version "1", for movie key k gives
        // player/movie/k/2/10?title=A%20B&v=1.
        val onPlay: (Int, Int, String, String) -> Unit = remember(navController, type, key) {
            { ep, episodeCount, title, version ->
                navController.navigate(
                    "player/$type/$key/$ep/$episodeCount" +
                        "?title=${Uri.encode(title)}&v=$version"
                )
            }
        }
        DetailScreen(type = type, key = key, store = store, onWatch = onPlay)
    }
}
