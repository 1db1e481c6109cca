/*
 * Calls Repository, ApiClient and the store directly, with no UI. It checks the queries sent, how
 * answers are mapped, and how stored lists are trimmed. Network calls run in runBlocking against
 * TestBackend's server. query() rebuilds the last request's query with names sorted, so the
 * expected strings don't depend on parameter order. The store tests write through the store and
 * read back. One test first plants a bad value in SharedPreferences.
 */
package ma.orx.stream

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import ma.orx.stream.data.ApiClient
import ma.orx.stream.data.CwEntry
import ma.orx.stream.data.Repository
import ma.orx.stream.data.Repository.AuthResult
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataTest {
    @get:Rule val backend = TestBackend()

    /**
     * Sorting gives a fixed order, e.g. type and id come out as id=42&type=movie. Only each name's
     * first value is used.
     */
    private fun query() = backend.requests.last().requestUrl!!.let { url ->
        url.queryParameterNames.sorted().joinToString("&") { "$it=${url.queryParameter(it)}" }
    }

    @Test
    fun detailAndResolveSendEachTypesQuery() = runBlocking {
        backend.json("api/detail", """{"type":"movie","title":"M","poster":"img/p.png"}""")
        backend.json("api/resolve", """{"type":"movie","qualities":{"480p":"a","auto":"c","1080p":"b"}}""")
        // The movie is asked for by id; the series and the anime are asked for by slug.
        Repository.detail("movie", "42"); assertEquals("id=42&type=movie", query())
        Repository.detail("series", "bab"); assertEquals("slug=bab&type=series", query())
        Repository.detail("anime", "sky"); assertEquals("slug=sky&type=anime", query())
        // The movie call sends neither the episode 0 nor the blank version " ". The series call
        // adds ep and v.
        Repository.resolve("movie", "42", 0, " "); assertEquals("id=42&type=movie", query())
        Repository.resolve("series", "bab", 3, "sub"); assertEquals("ep=3&slug=bab&type=series&v=sub", query())
        val res = Repository.resolve("anime", "sky", 2)
        assertEquals("ep=2&slug=sky&type=anime", query())
        // The keys come back reordered here: 1080p before 480p, and auto last, unlike their order
        // in the JSON.
        assertEquals(listOf("1080p", "480p", "auto"), res.qualities.keys.toList())
    }

    @Test
    fun postersComeBackAbsolute() = runBlocking {
        backend.json("api/search", """{"movies":[{"type":"movie","id":1,"title":"A","poster":"/img/a.png"},
            {"type":"movie","id":2,"title":"B","poster":"https://cdn.example/b.png"},{"type":"movie","id":3,"title":"C"}]}""")
        val posters = Repository.search("x").movies.map { it.poster }
        // A poster starting with / is made absolute against the server's URL. A full URL is kept
        // as is, and a missing poster stays null.
        assertEquals(listOf(backend.server.url("/img/a.png").toString(), "https://cdn.example/b.png", null), posters)
        // A relative path without a leading slash is appended to ApiClient.baseUrl.
        assertEquals("${ApiClient.baseUrl}img/p.png", ApiClient.absoluteUrl("img/p.png"))
    }

    @Test
    fun authErrorsGiveTheirCodeUnknownOrNetwork() = runBlocking {
        backend.json("api/auth-login", """{"ok":false,"error":"bad_credentials"}""", 401)
        assertEquals(AuthResult.Err("bad_credentials"), Repository.authLogin("a", "b"))
        backend.route("api/auth-login") { MockResponse().setResponseCode(500).setBody("<html>oops") }
        // A 500 with a body that is not JSON maps to the code unknown.
        assertEquals(AuthResult.Err("unknown"), Repository.authLogin("a", "b"))
        backend.json("api/auth-me", """{"ok":true,"username":"ali","email":"a@b.c"}""")
        // Ok carries the token that was passed in, and that token goes out as a Bearer
        // Authorization header.
        assertEquals(AuthResult.Ok("ali", "tok", "a@b.c"), Repository.authMe("tok"))
        assertEquals("Bearer tok", backend.requests.last().getHeader("Authorization"))
        backend.server.shutdown()
        // With the server shut down, the call cannot connect and returns Network instead of
        // throwing.
        assertEquals(AuthResult.Network, Repository.authLogin("a", "b"))
    }

    @Test
    fun continueWatchingKeepsNewestUnfinishedThirty() {
        val store = backend.store
        // Every entry defaults to a 100 s duration, so positions read as fractions: 10_000 is 10%.
        fun entry(key: String, pos: Long, dur: Long = 100_000) = CwEntry(key, "movie", key, null, pos, dur, 0)
        store.savePosition(entry("movie:1", 10_000))
        store.savePosition(entry("movie:2", 95_000))
        store.savePosition(entry("movie:3", 10_000, 0))
        store.savePosition(entry("movie:4", 20_000))
        // movie:2 at 95% counts as finished, and movie:3 with duration 0 is left out. The
        // remaining entries come newest saved first.
        assertEquals(listOf("movie:4", "movie:1"), store.continueWatching().map { it.key })
        // Saving movie:1 again at 96% takes it off the list.
        store.savePosition(entry("movie:1", 96_000))
        assertEquals(listOf("movie:4"), store.continueWatching().map { it.key })
        // 35 more entries push the total past the cap of 30. The newest, movie:44, leads and the
        // oldest, movie:4, falls out.
        for (i in 10 until 45) store.savePosition(entry("movie:$i", 1_000))
        val keys = store.continueWatching().map { it.key }
        assertEquals(30, keys.size)
        assertEquals("movie:44", keys.first())
        assertFalse("movie:4" in keys)
    }

    @Test
    fun dismissedMessagesSurviveCorruptValueAndKeepLast50() {
        val store = backend.store
        // Writes unparsable JSON under the store's key for dismissed ids, straight into
        // SharedPreferences.
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("orx_stream", 0).edit().putString("orx_dismissed_messages", "{bad").commit()
        // The bad value reads as nothing dismissed instead of throwing.
        assertFalse(store.isMessageDismissed("m0"))
        // After 55 dismissals only the last 50 are kept: m0 to m4 drop out and m5 to m54 remain.
        for (i in 0 until 55) store.dismissMessage("m$i")
        assertFalse(store.isMessageDismissed("m4"))
        assertTrue(store.isMessageDismissed("m5"))
        assertTrue(store.isMessageDismissed("m54"))
    }
}
