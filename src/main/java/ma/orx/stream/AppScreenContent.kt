/*
 * Builds the navigation graph shown inside the Scaffold, starting at "home". Each destination is a
 * route pattern whose {placeholders} are filled from the navigated route string and read back from
 * the entry's arguments. The Scaffold's inner padding goes on the NavHost, so every screen sits
 * between the bars. Navigating to a route that fits no pattern throws IllegalArgumentException,
 * which DeepLinkEffect catches.
 */
package ma.orx.stream

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ma.orx.stream.data.OrxStore

/**
 * The Scaffold's content: a plain function handing back the lambda, since a composable class
 * instance passed as content fails at run time.
 */
@Suppress("FunctionName")
internal fun AppScreenContent(
    navController: NavHostController,
    store: OrxStore,
    activity: MainActivity,
    playerFullscreen: MutableState<Boolean>,
): @Composable (PaddingValues) -> Unit = { padding ->
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = Modifier.padding(padding),
    ) {
        // A new HomeDestinationContent is made each time this block recomposes, and its Content
        // gets the entry.
        composable("home") { entry ->
            with(HomeDestinationContent(store, activity, navController)) { Content(entry) }
        }
        // AppBottomBar sees this pattern, not the filled route, and rebuilds "browse/<type>" from
        // the entry's "type" argument to mark its tab.
        composable("browse/{type}") { entry -> BrowseDestination(activity, navController)(this, entry) }
        composable("search") { entry -> SearchDestination(activity, navController)(this, entry) }
        // MainActivity.navToDetail fills this as detail/<type>/<id or slug>; a site link with the
        // same path lands here too.
        composable("detail/{type}/{key}") { entry ->
            DetailDestination(store, navController, playerFullscreen)(this, entry)
        }
        // The query key v fills the argument "version"; both query arguments are optional.
        composable(
            "player/{type}/{key}/{episode}/{episodeCount}?title={title}&v={version}",
            arguments = listOf(
                navArgument("episode") { type = NavType.IntType },
                navArgument("episodeCount") { type = NavType.IntType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
                navArgument("version") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            with(PlayerDestinationContent(store, navController, playerFullscreen)) { Content(entry) }
        }
    }
}
