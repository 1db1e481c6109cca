/*
 * Chooses the whole app's visible content from the sign-in state: a centered spinner while it is
 * being checked, login or registration screens when signed out, and otherwise the main scaffold
 * with at most one app-message dialog over it. OnCreateAppContent builds a MainContent from the
 * caller's state holders and invokes it at once. Button and dismiss callbacks write back into
 * those holders (authState, authMode, updateDismissed, hiddenInfoIds), so the next recomposition
 * picks a different branch or dialog.
 */
package ma.orx.stream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ma.orx.stream.data.AppMessage
import ma.orx.stream.data.OrxStore
import ma.orx.stream.ui.AuthState
import ma.orx.stream.ui.LoginScreen
import ma.orx.stream.ui.RegisterScreen
import ma.orx.stream.ui.theme.OrxPalette

/**
 * A composable function object: invoke reads every MutableState it holds, so changes to any of
 * them recompose this content.
 */
@Suppress("FunctionName")
private class MainContent(
    private val store: OrxStore,
    private val authState: MutableState<AuthState>,
    private val authMode: MutableState<String>,
    private val isLight: MutableState<Boolean>,
    private val hideChrome: Boolean,
    private val navController: NavHostController,
    private val authScope: CoroutineScope,
    private val route: String?,
    private val activity: MainActivity,
    private val playerFullscreen: MutableState<Boolean>,
    private val appMessages: MutableState<List<AppMessage>>,
    private val hiddenInfoIds: MutableState<Set<String>>,
    private val updateDismissed: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // While checking, only the spinner is drawn: no bars, no screens and no dialogs.
        if (authState.value == AuthState.Checking) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = OrxPalette.accent) }
        } else if (authState.value == AuthState.LoggedOut) {
            // Any authMode other than "login" falls through to registration, not only "register".
            if (authMode.value == "login") {
                // remember keeps the same callback instances across recompositions. Setting
                // LoggedIn moves the next recomposition to the scaffold branch.
                LoginScreen(
                    isLight = isLight.value,
                    store = store,
                    onLoggedIn = remember { { authState.value = AuthState.LoggedIn } },
                    onGoRegister = remember { { authMode.value = "register" } }
                )
            } else {
                RegisterScreen(
                    isLight = isLight.value,
                    onGoLogin = remember { { authMode.value = "login" } }
                )
            }
        } else {
            // The dialogs below are siblings of the Scaffold and are drawn over it, and only once
            // signed in.
            Scaffold(
                topBar = { AppTopBar(hideChrome, store, navController, authScope, isLight, authState, authMode) },
                bottomBar = { AppBottomBar(hideChrome, route, navController) },
                content = AppScreenContent(navController, store, activity, playerFullscreen)
            )

            // Maintenance takes precedence over update, update over info.
            val maintenanceMsg = appMessages.value.firstOrNull { it.type == "maintenance" }
            val updateMsg = if (maintenanceMsg == null)
                // Only update messages with min_version above 16 count: 17 qualifies, 16 does not.
                appMessages.value.firstOrNull { it.type == "update" && it.min_version > 16 }
            else null
            val infoMsg = if (maintenanceMsg == null && updateMsg == null)
                // An info message needs a non-blank id that is neither in the in-memory
                // hiddenInfoIds set nor reported dismissed by the store.
                appMessages.value.firstOrNull {
                    it.type == "info" && it.id.isNotBlank() &&
                    it.id !in hiddenInfoIds.value &&
                    !store.isMessageDismissed(it.id)
                }
            else null

            // The first true branch wins, so at most one dialog shows at a time.
            when {
                // The empty dismiss handler means back or an outside tap cannot close the
                // maintenance dialog; only its confirm button acts.
                maintenanceMsg != null -> AlertDialog(
                    onDismissRequest = { },
                    confirmButton = MaintenanceConfirmButton(activity),
                    title = MaintenanceTitle(maintenanceMsg),
                    text = MaintenanceText(maintenanceMsg)
                )
                // After a non-forced update is dismissed, no dialog shows at all, because infoMsg
                // was already set to null when updateMsg was found. A forced update ignores
                // dismiss requests and has no dismiss button.
                updateMsg != null && !updateDismissed.value -> AlertDialog(
                    onDismissRequest = remember(updateMsg) { { if (!updateMsg.force) updateDismissed.value = true } },
                    confirmButton = UpdateConfirmButton(updateMsg, activity),
                    dismissButton = if (!updateMsg.force) UpdateDismissAction(updateDismissed) else null,
                    title = UpdateTitle(updateMsg),
                    text = UpdateText(updateMsg)
                )
                // The handler is remembered per store and message, so a new info message gets a
                // fresh lambda that captures its own id.
                infoMsg != null -> AlertDialog(
                    onDismissRequest = remember(store, infoMsg) { {
                        store.dismissMessage(infoMsg.id)
                        // Changing hiddenInfoIds triggers recomposition, which re-runs the info
                        // search and shows the next eligible info message, if there is one.
                        hiddenInfoIds.value = hiddenInfoIds.value + infoMsg.id
                    } },
                    confirmButton = InfoConfirmButton(store, infoMsg, hiddenInfoIds),
                    title = InfoTitle(infoMsg),
                    text = InfoText(infoMsg)
                )
            }
        }
    }
}

/**
 * The app's content under the theme; MainContent stays private to this file.
 */
@Composable
internal fun OnCreateAppContent(
    store: OrxStore,
    authState: MutableState<AuthState>,
    authMode: MutableState<String>,
    isLight: MutableState<Boolean>,
    hideChrome: Boolean,
    navController: NavHostController,
    authScope: CoroutineScope,
    currentRoute: String?,
    activity: MainActivity,
    playerFullscreen: MutableState<Boolean>,
    appMessages: MutableState<List<AppMessage>>,
    hiddenInfoIds: MutableState<Set<String>>,
    updateDismissed: MutableState<Boolean>
) {
    // A new MainContent is built on every call and invoked immediately through the trailing ().
    MainContent(
        store = store,
        authState = authState,
        authMode = authMode,
        isLight = isLight,
        hideChrome = hideChrome,
        navController = navController,
        authScope = authScope,
        route = currentRoute,
        activity = activity,
        playerFullscreen = playerFullscreen,
        appMessages = appMessages,
        hiddenInfoIds = hiddenInfoIds,
        updateDismissed = updateDismissed
    )()
}
