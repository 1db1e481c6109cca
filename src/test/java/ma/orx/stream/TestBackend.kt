/*
 * Works as a JUnit rule. before() installs a dispatcher that records every request and answers it
 * from a path-keyed map of lambdas, then starts the server and points ApiClient at it; after()
 * shuts the server down. Tests set answers through route or json and read requests back through
 * requestsTo. The two ComposeTestRule extensions wait up to ten seconds for a node with a given
 * text or content description.
 */
package ma.orx.stream

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ma.orx.stream.data.ApiClient
import ma.orx.stream.data.OrxStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one shared test helper: a MockWebServer that ApiClient points at, answering each API path
 * with what the test sets (404 when unset; messages empty by default), and recording requests.
 */
class TestBackend : ExternalResource() {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Keyed by path without the leading slash; a later route call for the same path replaces the
     * earlier one.
     */
    private val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()

    /**
     * Builds a new OrxStore over the application context on each read.
     */
    val store: OrxStore get() = OrxStore(ApplicationProvider.getApplicationContext())

    override fun before() {
        json("api/messages", """{"messages":[]}""")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before routing, so requests answered 404 are counted too.
                requests += request
                val path = request.requestUrl!!.encodedPath.trimStart('/')
                return routes[path]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        ApiClient.baseUrl = server.url("/").toString()
    }

    override fun after() = server.shutdown()

    fun route(path: String, answer: (RecordedRequest) -> MockResponse) { routes[path] = answer }

    fun json(path: String, body: String, code: Int = 200) =
        route(path) { MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body) }

    /** A saved token that auth-me accepts, so the app starts signed in. */
    fun signedIn() {
        store.setAuthToken("tok")
        json("api/auth-me", """{"ok":true,"username":"ali"}""")
    }

    /**
     * Matches the exact path and ignores the query string.
     */
    fun requestsTo(path: String) = requests.filter { it.requestUrl!!.encodedPath == "/$path" }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(text: String) =
    waitUntil(10_000) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
