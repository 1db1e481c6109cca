/*
 * Adapts a navigation entry into the search screen. It reads no arguments from the entry and gives
 * SearchScreen a click callback that opens an item through MainActivity.navToDetail.
 */
package ma.orx.stream

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ma.orx.stream.data.MediaItem
import ma.orx.stream.ui.SearchScreen

/**
 * Search composable destination.
 */
class SearchDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered against activity and navController, so recompositions reuse the same callback
        // instance.
        val onItemClick: (MediaItem) -> Unit = remember(activity, navController) {
            { item -> activity.navToDetail(navController, item) }
        }
        SearchScreen(onItemClick = onItemClick)
    }
}
