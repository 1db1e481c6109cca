package ma.orx.stream

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import ma.orx.stream.data.AppMessage
import ma.orx.stream.data.OrxStore
import ma.orx.stream.data.Repository
import ma.orx.stream.ui.AuthState

/**
 * Checks the saved session against the server once at start.
 */
internal class CheckAuthEffect(
    private val store: OrxStore,
    private val authState: MutableState<AuthState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val token = store.getAuthToken()
        if (token == null) {
            authState.value = AuthState.LoggedOut
            return
        }
        authState.value = when (val res = Repository.authMe(token)) {
            is Repository.AuthResult.Ok -> {
                store.setAuthUsername(res.username)
                AuthState.LoggedIn
            }
            // The server refused the token, so it is dropped.
            is Repository.AuthResult.Err -> {
                store.clearAuth()
                AuthState.LoggedOut
            }
            // Offline is no reason to sign out: the saved session stands.
            Repository.AuthResult.Network -> AuthState.LoggedIn
        }
    }
}

/**
 * Loads the backend's app messages. Nothing is asked while the session is still being checked;
 * the effect runs again once it resolves.
 */
internal class LoadMessagesEffect(
    private val authState: MutableState<AuthState>,
    private val appMessages: MutableState<List<AppMessage>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (authState.value == AuthState.Checking) return
        appMessages.value = Repository.messages()
    }
}

/**
 * Opens a pending deep link once the user is signed in, then clears it so it opens only once.
 */
internal class DeepLinkEffect(
    private val deepLinkRoute: String?,
    private val navController: NavHostController,
    private val activity: MainActivity,
    private val authState: MutableState<AuthState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (deepLinkRoute == null || authState.value != AuthState.LoggedIn) return
        // The NavHost sits in the Scaffold's content, composed later than this effect starts; its
        // first entry tells that the graph is set and can be navigated.
        navController.currentBackStackEntryFlow.first()
        // A link to a site page that names no route opens the app as the site's root does.
        try { navController.navigate(deepLinkRoute) } catch (e: IllegalArgumentException) { }
        activity.deepLinkRouteState.value = null
    }
}
