/*
 * Renders the home destination and turns the callbacks of HomeScreen into navigation through the
 * controller it is given.
 */
package ma.orx.stream

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ma.orx.stream.data.OrxStore
import ma.orx.stream.ui.HomeScreen

internal class HomeDestinationContent(
    private val store: OrxStore,
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Item clicks and play requests both open the same detail route through the activity, and
        // browsing a type such as "movies" navigates to "browse/movies".
        HomeScreen(
            store = store,
            onItemClick = { activity.navToDetail(navController, it) },
            onPlay = { activity.navToDetail(navController, it) },
            onBrowse = { type -> navController.navigate("browse/$type") },
        )
    }
}
