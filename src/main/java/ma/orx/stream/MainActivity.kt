package ma.orx.stream

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import ma.orx.stream.data.MediaItem
import ma.orx.stream.data.OrxStore

class MainActivity : ComponentActivity() {

    /**
     * A route from a link to the site, waiting until the user is signed in; OnCreateContent
     * navigates to it and clears it.
     */
    val deepLinkRouteState: MutableState<String?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deepLinkRouteState.value = deepLinkRoute(intent)
        val content = OnCreateContent(window, OrxStore(this), this)
        // Called inside the lambda: handing the instance itself to setContent fails at run time.
        setContent { content() }
    }

    // The activity is singleTask, so a link opened while it runs arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        deepLinkRoute(intent)?.let { deepLinkRouteState.value = it }
    }

    /**
     * The path of a VIEW link is the route: https://stream-site.example/detail/movie/42 gives
     * "detail/movie/42"; a query stays part of the route, as the player route's title and v. The
     * site's root names no route.
     */
    private fun deepLinkRoute(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val link = intent.data ?: return null
        val path = link.encodedPath?.trim('/')?.takeIf { it.isNotEmpty() } ?: return null
        return path + (link.encodedQuery?.let { "?$it" } ?: "")
    }

    /**
     * Movies are keyed by id, series and anime by slug.
     */
    fun navToDetail(navController: NavHostController, item: MediaItem) {
        navController.navigate("detail/${item.type}/${item.id ?: item.slug}")
    }
}
