package ma.orx.stream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ma.orx.stream.data.OrxStore
import ma.orx.stream.data.Repository
import ma.orx.stream.ui.AuthState
import ma.orx.stream.ui.theme.OrxPalette

@Composable
internal fun AppTopBar(
    hideChrome: Boolean,
    store: OrxStore,
    navController: NavHostController,
    authScope: CoroutineScope,
    isLight: MutableState<Boolean>,
    authState: MutableState<AuthState>,
    authMode: MutableState<String>,
) {
    // Nothing is emitted in full-screen playback, so no bar takes up space.
    if (hideChrome) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(OrxPalette.bg2)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dark logo reads on the light background and the other way round, as on the auth
        // screens. It leads home the way the home tab does.
        Image(
            painter = painterResource(if (isLight.value) R.drawable.logo_dark else R.drawable.logo),
            contentDescription = "ORX STREAM",
            modifier = Modifier
                .height(32.dp)
                .clickable {
                    navController.navigate("home") {
                        popUpTo("home")
                        launchSingleTop = true
                    }
                },
        )
        Spacer(Modifier.weight(1f))
        // The choice is saved, so the next start opens in the same theme.
        IconButton(onClick = {
            isLight.value = !isLight.value
            store.setTheme(if (isLight.value) "light" else "dark")
        }) {
            Icon(
                imageVector = if (isLight.value) Icons.Filled.DarkMode else Icons.Filled.LightMode,
                contentDescription = "تبديل المظهر",
                tint = OrxPalette.navText,
            )
        }
        // The token is dropped on the server first, then locally; the login screen follows.
        IconButton(onClick = {
            authScope.launch {
                store.getAuthToken()?.let { Repository.authLogout(it) }
                store.clearAuth()
                authMode.value = "login"
                authState.value = AuthState.LoggedOut
            }
        }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Logout,
                contentDescription = "تسجيل الخروج",
                tint = OrxPalette.navText,
            )
        }
    }
}

@Composable
internal fun AppBottomBar(
    hideChrome: Boolean,
    route: String?,
    navController: NavHostController,
) {
    // The back stack names the pattern "browse/{type}", while the bar matches "browse/movies" and
    // its kin, so the type is filled in from the current entry.
    val entry by navController.currentBackStackEntryAsState()
    val navRoute = if (route == "browse/{type}") "browse/" + entry?.arguments?.getString("type") else route
    NavBarContent(hideChrome, navRoute ?: "home", navController).Content()
}
