/*
 * Builds the activity's root Compose content. Theme, auth, message, fullscreen and dismissal state
 * live in remembered holders inside this composition. Three effects use them: one runs once with
 * the store and auth state, one reruns whenever the auth value changes to fill the message list,
 * and one reruns on deep link or auth changes to drive the nav controller. Window bar colours are
 * reapplied after every recomposition. All holders, together with the current route and the
 * fullscreen-derived chrome flag, are handed to OnCreateAppContent under a forced right-to-left
 * layout and the theme.
 */
package ma.orx.stream

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ma.orx.stream.data.AppMessage
import ma.orx.stream.data.OrxStore
import ma.orx.stream.ui.AuthState
import ma.orx.stream.ui.theme.OrxColors
import ma.orx.stream.ui.theme.OrxTheme

// ── onCreate setContent lambda ────────────────────────────────────────────────
internal class OnCreateContent(
    private val activityWindow: Window,
    private val store:          OrxStore,
    private val activity:       MainActivity
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Seeded once from store.isLight, because remember keeps the first value across
        // recompositions; the holder itself is passed down so the app content can flip the theme.
        val isLight = remember { mutableStateOf(store.isLight) }

        // Runs after every successful recomposition, so bar colours and icon contrast follow the
        // theme toggle. A true appearance flag gives dark icons for the light background. The
        // toggle is read here, outside the effect, so that it recomposes this scope.
        val light = isLight.value
        SideEffect {
            activityWindow.statusBarColor     = (if (light) OrxColors.LightBg else OrxColors.DarkBg).toArgb()
            activityWindow.navigationBarColor = (if (light) OrxColors.LightBg2 else OrxColors.DarkBg2).toArgb()
            val insetCtrl = WindowInsetsControllerCompat(activityWindow, activityWindow.decorView)
            insetCtrl.isAppearanceLightStatusBars     = light
            insetCtrl.isAppearanceLightNavigationBars = light
        }

        // Starts in Checking on every fresh composition; the Unit key makes the effect below run
        // only when the composition is entered, not on recomposition.
        val authState = remember { mutableStateOf<AuthState>(AuthState.Checking) }
        val authMode  = remember { mutableStateOf("login") }
        val authScope = rememberCoroutineScope()
        LaunchedEffect(Unit, CheckAuthEffect(store, authState))

        val playerFullscreen = remember { mutableStateOf(false) }
        val appMessages      = remember { mutableStateOf<List<AppMessage>>(emptyList()) }
        val updateDismissed  = remember { mutableStateOf(false) }
        val hiddenInfoIds: MutableState<Set<String>> = remember { mutableStateOf(emptySet()) }
        // Keyed on the auth value, so each auth change cancels the running effect and starts a new
        // one.
        LaunchedEffect(authState.value, LoadMessagesEffect(authState, appMessages))

        val navController = rememberNavController()

        // ── Back stack tracking ───────────────────────────────────────────────
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        // Falls back to "home" while no back stack entry exists yet or its destination has no
        // route.
        val currentRoute = navBackStackEntry?.destination?.route ?: "home"

        // Bars and other chrome are hidden exactly while the player is fullscreen.
        val hideChrome = playerFullscreen.value

        // ── Deep link navigation ──────────────────────────────────────────────
        val deepLinkRoute = activity.deepLinkRouteState.value
        // Restarts on a new deep link route or on any auth change, so a link that arrives while
        // auth is still Checking is handled again once auth resolves.
        LaunchedEffect(deepLinkRoute, authState.value, DeepLinkEffect(deepLinkRoute, navController, activity, authState))

        // Forces right-to-left layout for the whole tree, whatever the device locale says.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            OrxTheme(isLight = isLight.value) {
                OnCreateAppContent(
                    store                 = store,
                    authState             = authState,
                    authMode              = authMode,
                    isLight               = isLight,
                    hideChrome            = hideChrome,
                    navController         = navController,
                    authScope             = authScope,
                    currentRoute          = currentRoute,
                    activity              = activity,
                    playerFullscreen      = playerFullscreen,
                    appMessages           = appMessages,
                    hiddenInfoIds         = hiddenInfoIds,
                    updateDismissed       = updateDismissed
                )
            }
        }
    }
}
