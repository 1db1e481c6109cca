/*
 * Draws the bottom navigation bar for five fixed top-level routes, each with an Arabic label and
 * an icon, unless chrome is hidden. The current route decides which item is highlighted, and
 * tapping an item navigates to its route through the shared controller.
 */
package ma.orx.stream

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import ma.orx.stream.ui.theme.OrxPalette

internal class NavBarContent(
    private val hideChrome: Boolean,
    private val route: String,
    private val navController: NavHostController,
) {
    @Composable
    fun Content() {
        // When hideChrome is true, nothing is emitted at all, because the check runs before any
        // composable call.
        if (hideChrome) return

        NavigationBar(
            containerColor = OrxPalette.bg2,
        ) {
            // Each Triple holds the route, the visible label (also used as the icon's content
            // description) and the icon, and the bar draws the items in this order.
            val items = listOf(
                Triple("home", "الرئيسية", Icons.Filled.Home),
                Triple("browse/movies", "الأفلام", Icons.Filled.Movie),
                Triple("browse/series", "المسلسلات", Icons.Filled.LiveTv),
                Triple("browse/anime", "الأنمي", Icons.Filled.Animation),
                Triple("search", "بحث", Icons.Filled.Search),
            )
            // An item is selected only when route equals its dest exactly, so "browse/movies"
            // lights Movies.
            items.forEach { (dest, label, icon) ->
                val selected = route == dest
                NavigationBarItem(
                    selected = selected,
                    onClick = {
                        navController.navigate(dest) {
                            // Pops back to the "home" entry before navigating, so switching tabs
                            // again and again does not pile up entries, while home itself stays on
                            // the stack because the pop is not inclusive.
                            popUpTo("home")
                            // Tapping the tab that is already on top reuses that entry instead of
                            // pushing a second copy.
                            launchSingleTop = true
                        }
                    },
                    icon = {
                        Icon(imageVector = icon, contentDescription = label)
                    },
                    label = {
                        Text(text = label)
                    },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Color.White,
                        selectedTextColor = OrxPalette.accent2,
                        indicatorColor = OrxPalette.accent,
                        unselectedIconColor = OrxPalette.muted,
                        unselectedTextColor = OrxPalette.muted,
                    ),
                )
            }
        }
    }
}
