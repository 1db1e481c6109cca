/*
 * Adapts a navigation back-stack entry into the browse screen. It reads the type argument and
 * gives BrowseScreen a click callback that sends a chosen item through MainActivity.navToDetail.
 */
package ma.orx.stream

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ma.orx.stream.data.MediaItem
import ma.orx.stream.ui.BrowseScreen

/**
 * Browse composable destination.
 */
class BrowseDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or type argument falls back to "movies".
        val type = entry.arguments?.getString("type") ?: "movies"
        val onItemClick: (MediaItem) -> Unit = remember(activity, navController) {
            { item -> activity.navToDetail(navController, item) }
        }
        BrowseScreen(type = type, onItemClick = onItemClick)
    }
}
