/*
 * Covers the app shell around the screens: the session check at start, server messages shown over
 * the app, the theme toggle and sign out, links opened by intent, and the bottom tabs. Each test
 * arranges the store and TestBackend routes, launches MainActivity, and checks the screen, the
 * recorded requests, or values saved in the store. Several tests launch the activity more than
 * once. What one launch saves, such as a token, the theme or a dismissed message, is then read by
 * the next.
 */
package ma.orx.stream

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ma.orx.stream.ui.theme.OrxColors
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A home answer with one row and one item; its row title is the sign that the home screen has
     * loaded.
     */
    private val home = """{"rows":[{"key":"newest","title":"جديد الموقع","items":[{"type":"movie","id":1,"title":"Film A"}]}]}"""

    /**
     * True when no node carries exactly this text, so several checks can be joined in one
     * assertTrue.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Replaces the empty messages route that TestBackend sets by default; each argument must
     * already be a JSON object.
     */
    private fun messages(vararg m: String) = backend.json("api/messages", """{"messages":[${m.joinToString(",")}]}""")

    /**
     * Builds a message whose title is T-id and text X-id, so each one can be told apart on screen.
     * The extra text is spliced in raw before the closing brace and must start with a comma.
     */
    private fun msg(id: String, type: String, extra: String = "") =
        """{"id":"$id","type":"$type","title":"T-$id","text":"X-$id"$extra}"""

    @Test
    fun sessionCheckShowsLoginOrHome() {
        backend.json("api/home", home)
        backend.launch().use { compose.waitForText("سجّل الدخول", substring = true) }
        // With no saved token the login screen shows and the session is never checked with the
        // server.
        assertTrue(backend.requestsTo("api/auth-me").isEmpty())

        // A refused token is dropped.
        backend.store.setAuthToken("bad")
        // A 401 from auth-me must make the app send the token as a Bearer header and then leave
        // the store without a token.
        backend.json("api/auth-me", """{"ok":false,"error":"unauthorized"}""", 401)
        backend.launch().use { compose.waitForText("سجّل الدخول", substring = true) }
        assertEquals("Bearer bad", backend.requestsTo("api/auth-me").last().getHeader("Authorization"))
        assertNull(backend.store.getAuthToken())

        // Offline: the saved session stands.
        backend.store.setAuthToken("tok")
        // Dropping the connection at once stands for no network: the saved token is kept and the
        // app goes past login, seen by the theme toggle's description.
        backend.route("api/auth-me") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        backend.launch().use { compose.waitForDescription("تبديل المظهر") }
        assertEquals("tok", backend.store.getAuthToken())

        backend.signedIn()
        backend.launch().use { compose.waitForText("جديد الموقع", substring = true) }
        // The username from auth-me is expected to be saved in the store.
        assertEquals("ali", backend.store.getAuthUsername())
    }

    @Test
    fun maintenanceBeatsUpdateBeatsInfo() {
        backend.signedIn()
        messages(msg("i", "info"), msg("u", "update", ""","min_version":17"""), msg("m", "maintenance"))
        backend.launch().use {
            compose.waitForText("T-m")
            compose.onNodeWithText("X-m").assertExists()
            // One message of each type is sent, and only the maintenance one is shown.
            assertTrue(gone("T-u") && gone("T-i"))
        }
        // An update for versions up to 16 does not concern this app; a forced one can't be put off.
        messages(msg("i", "info"), msg("old", "update", ""","min_version":16"""),
            msg("u", "update", ""","min_version":17,"force":true"""))
        backend.launch().use {
            compose.waitForText("T-u")
            // The put-off button is absent, so a forced update offers only the update button.
            assertTrue(gone("T-old") && gone("T-i") && gone("من بعد"))
            compose.onNodeWithText("حدّث دابا").assertExists()
        }
    }

    @Test
    fun putOffUpdateAndDismissedInfoStaysHidden() {
        backend.signedIn()
        messages(msg("u", "update", ""","min_version":17"""))
        backend.launch().use {
            compose.waitForText("T-u")
            compose.onNodeWithText("من بعد").performClick()
            // Putting off an update hides it in the running app within five seconds.
            compose.waitUntil(5_000) { gone("T-u") }
        }
        messages(msg("i", "info"), msg("j", "info"))
        backend.launch().use {
            compose.waitForText("X-i")
            // Dismissing the first info message lets the next one, j, show in the same run.
            compose.onNodeWithText("واخا").performClick()
            compose.waitForText("T-j")
        }
        // After a restart the dismissed message stays hidden; the one after it shows.
        backend.launch().use {
            compose.waitForText("T-j")
            assertTrue(gone("T-i"))
        }
    }

    @Test
    fun themeIsRememberedAndSignOutClearsSession() {
        backend.signedIn()
        backend.launch().use { scenario ->
            compose.waitForDescription("تبديل المظهر")
            compose.onNodeWithContentDescription("تبديل المظهر").performClick()
            compose.waitForIdle()
            // The toggle saves the light theme in the store at once.
            assertEquals("light", backend.store.getTheme())
            // The system bars follow the toggle at once.
            scenario.onActivity {
                assertEquals(OrxColors.LightBg.toArgb(), it.window.statusBarColor)
                assertEquals(OrxColors.LightBg2.toArgb(), it.window.navigationBarColor)
            }
        }
        // Sign out must reach auth-logout; the single request it sends is checked after the
        // activity closes.
        backend.route("api/auth-logout") { MockResponse().setBody("""{"ok":true}""") }
        backend.launch().use { scenario ->
            compose.waitForDescription("تبديل المظهر")
            // The second launch starts light, read back from the store and seen in the status bar
            // color.
            scenario.onActivity { assertEquals(OrxColors.LightBg.toArgb(), it.window.statusBarColor) }
            compose.onNodeWithContentDescription("تسجيل الخروج").performClick()
            compose.waitForText("سجّل الدخول", substring = true)
        }
        // The logout body must hold the saved token tok as a JSON string, and single() also
        // requires exactly one logout request.
        assertTrue(backend.requestsTo("api/auth-logout").single().body.readUtf8().contains("\"tok\""))
        assertNull(backend.store.getAuthToken())
    }

    @Test
    fun deepLinkOpensAfterSignIn() {
        // Login answers with the new token t2; only after it is the pending link expected to open.
        backend.json("api/auth-login", """{"ok":true,"token":"t2","username":"ali"}""")
        backend.json("api/detail", """{"type":"movie","id":42,"title":"Film 42"}""")
        // A site link to movie 42 arrives before sign-in; while login shows, no detail request may
        // go out.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://stream-site.example/detail/movie/42"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitForText("سجّل الدخول", substring = true)
            assertTrue(backend.requestsTo("api/detail").isEmpty())
            compose.onAllNodesWithText("اسم المستخدم", substring = true)[0].performTextInput("ali")
            compose.onAllNodesWithText("كلمة السر", substring = true)[0].performTextInput("secret")
            // The login button is told apart from the login title by its click action.
            compose.onNode(hasText("تسجيل الدخول") and hasClickAction()).performClick()
            compose.waitForText("Film 42")
        }
        val url = backend.requestsTo("api/detail").single().requestUrl!!
        // The link's path segments become the detail request's type and id.
        assertEquals("42" to "movie", url.queryParameter("id") to url.queryParameter("type"))
    }

    @Test
    fun siteLinkThatNamesNoRouteOpensHomeAndRouteLinksStillOpen() {
        backend.signedIn()
        backend.json("api/home", home)
        // A browse answer holding only a type is enough, since only requests and tab selection are
        // checked.
        backend.route("api/browse") { MockResponse().setBody("""{"type":"movies"}""") }
        fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://stream-site.example/$path"))
        // buildActivity is used so that newIntent can deliver later links to the same running
        // activity; the starting link, movies, is expected to open home.
        val app = Robolectric.buildActivity(MainActivity::class.java, link("movies")).setup()
        compose.waitForText("جديد الموقع", substring = true)
        // Links that arrive while it runs.
        app.newIntent(link("browse/movies"))
        compose.waitForIdle()
        // A browse/movies link sent to the running app must lead to a browse request.
        compose.waitUntil(5_000) { backend.requestsTo("api/browse").isNotEmpty() }
        app.newIntent(link("movies?page=2"))
        compose.waitForIdle()
        // After the movies?page=2 link, the movies tab is the selected one.
        compose.onNode(isSelectable() and hasText("الأفلام")).assertIsSelected()
        // An activity built this way is not closed by use, so it is torn down by hand.
        app.pause().stop().destroy()
    }

    @Test
    fun bottomTabsOpenTheirPages() {
        backend.signedIn()
        backend.json("api/home", home)
        // Echoes the requested type, so each tab's request can be matched by its type parameter.
        backend.route("api/browse") { MockResponse().setBody("""{"type":"${it.requestUrl!!.queryParameter("type")}"}""") }
        val tabs = listOf("الرئيسية", "الأفلام", "المسلسلات", "الأنمي", "بحث")
        // Checks all five tabs at once: the named tab is selected and every other one is not.
        fun shownSelected(label: String) = tabs.forEach {
            val tab = compose.onNode(isSelectable() and hasText(it))
            if (it == label) tab.assertIsSelected() else tab.assertIsNotSelected()
        }
        backend.launch().use {
            compose.waitForText("جديد الموقع", substring = true)
            shownSelected("الرئيسية")
            // Each content tab must send a browse request of its own type before its selection is
            // checked.
            for ((label, type) in listOf("الأفلام" to "movies", "المسلسلات" to "series", "الأنمي" to "anime")) {
                compose.onNode(isSelectable() and hasText(label)).performClick()
                compose.waitUntil(5_000) {
                    backend.requestsTo("api/browse").any { r -> r.requestUrl!!.queryParameter("type") == type }
                }
                shownSelected(label)
            }
            compose.onNode(isSelectable() and hasText("بحث")).performClick()
            compose.waitForText("قلّب على فيلم، مسلسل ولا أنمي")
            shownSelected("بحث")
            // The logo leads home like the home tab.
            compose.onNodeWithContentDescription("ORX STREAM").performClick()
            compose.waitForText("جديد الموقع", substring = true)
            shownSelected("الرئيسية")
        }
    }
}
