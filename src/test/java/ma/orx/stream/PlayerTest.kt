/*
 * Plays real media through the app's player under Robolectric, with TestBackend serving both the
 * API and short clips from stubs/media. It checks what is resolved, fetched, shown and saved for
 * continue watching. Screens open either by launching MainActivity with a VIEW intent whose path
 * names the route, or by hosting OrxPlayer directly in a bare ComponentActivity. Time moves only
 * when step advances the main looper and the Compose clock together, and play repeats step until a
 * condition holds. fetched and resolves read the server's request log, so assertions can check
 * both the order and the count of requests.
 */
package ma.orx.stream

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ma.orx.stream.data.CwEntry
import ma.orx.stream.ui.OrxPlayer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class PlayerTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()

    /** Serves the one shared copy of the clips, stubs/media/<file>, under /media/<name>. */
    private fun media(name: String, file: String = name) = backend.route("media/$name") {
        // Reads the file again for every request, so one clip can be served under several names,
        // as a.mp4 and b.mp4 are below.
        MockResponse().setBody(Buffer().write(File("stubs/media/$file").readBytes()))
    }

    private fun url(path: String) = backend.server.url("/$path").toString()

    /**
     * Media paths in request order, with repeats kept.
     */
    private fun fetched() = backend.requests.map { it.requestUrl!!.encodedPath }.filter { it.startsWith("/media/") }

    /**
     * The raw query of each resolve, in the order the app wrote its parameters, e.g.
     * type=movie&id=42.
     */
    private fun resolves() = backend.requestsTo("api/resolve").map { it.requestUrl!!.query }

    /**
     * Lets a route choose its answer per call. An empty argument gives a qualities map with no
     * entries.
     */
    private fun resolveAnswer(qualities: String) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody("""{"type":"series","qualities":{$qualities}}""")

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * True when no control carries the play description; a paused player shows one.
     */
    private fun playing() = compose.onAllNodesWithContentDescription("تشغيل").fetchSemanticsNodes().isEmpty()

    /**
     * ExoPlayer's steps follow Robolectric's clock, which only idleFor moves; the Compose clock is
     * moved along so the screen follows, a frame at a time. The real pause lets local answers land
     * between frames, as a fast network would.
     */
    private fun step(ms: Long) = repeat((ms / 16).toInt()) {
        // Steps are 16 ms, so step(50) runs 3 frames and step(1_000) runs 62. Any remainder under
        // 16 ms is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        compose.mainClock.advanceTimeBy(16)
        Thread.sleep(20)
    }

    /** Steps until [done], failing after about 10 s of the clock. */
    private fun play(done: () -> Boolean) {
        // 200 rounds of step(50) make 48 ms of clock each, about 9.6 s in all, before the final
        // check.
        repeat(200) { if (done()) return; step(50) }
        // The failure message lists the fetched media and the resolve queries, to show how far
        // playback got.
        assertTrue("timed out; media ${fetched()} resolves ${resolves()}", done())
    }

    /**
     * setClass sends the intent to MainActivity directly; the URL path carries the route.
     */
    private fun launch(route: String): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://stream-site.example/$route"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    )

    /**
     * Presses back through the activity's dispatcher, as the system back button would.
     */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun detailWatchPlaysPreferredQualityAndBackSavesPositionAndLeaves() {
        backend.signedIn()
        // 1080p is offered, so a.mp4 plays instead of 720p's b.mp4.
        backend.store.setPreferredQuality("1080p")
        backend.json("api/detail", """{"type":"movie","id":42,"title":"Film"}""")
        backend.json("api/resolve", """{"type":"movie","id":42,"qualities":
            {"720p":"${url("media/b.mp4")}","1080p":"${url("media/a.mp4")}"}}""")
        media("a.mp4", "clip.mp4"); media("b.mp4", "clip.mp4")
        val app = launch("detail/movie/42")
        compose.waitForText("Film")
        // The watch button can sit below the fold, so the scrollable node is scrolled to it first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("مشاهدة"))
        compose.onNodeWithText("مشاهدة").performClick()
        // MP4 plays: its real duration and an advancing position show in the time label.
        play { shown("0:01 / 0:03") }
        assertEquals(listOf("type=movie&id=42"), resolves())
        // Only a.mp4 was fetched, whatever the number of requests for it.
        assertEquals(listOf("/media/a.mp4"), fetched().distinct())
        app.back()
        compose.waitForText("الرئيسية")
        // No time label is left after going back, so the player has closed.
        assertTrue(compose.onAllNodesWithText("/ 0:03", substring = true).fetchSemanticsNodes().isEmpty())
        val saved = backend.store.continueWatching().single()
        assertEquals("movie:42" to "Film", saved.key to saved.title)
        // The position saved on leaving lies within the first 2.8 s of the 3 s clip.
        assertTrue(saved.positionMs in 1..2_800)
    }

    @Test
    fun seriesPlaysLastQualityAsHlsAdvancesEpisodesAndSavesTheCurrentOne() {
        backend.signedIn()
        // Stored but not offered: the last key of the highest-first map ("auto") is played.
        backend.store.setPreferredQuality("720p")
        backend.route("api/resolve") {
            // 1080p and 480p point to MP4 files, so the later check for no .mp4 fetch shows that
            // auto kept being chosen.
            resolveAnswer(""""auto":"${url("media/clip.m3u8")}","1080p":"${url("media/hi.mp4")}","480p":"${url("media/lo.mp4")}"""")
        }
        listOf("clip.m3u8", "clip0.ts", "clip1.ts").forEach { media(it) }
        // Starts at episode 1; the resolves below show episodes 1 to 3.
        val app = launch("player/series/bab/1/3")
        // Each episode's end resolves the next one, with the current episode read each time.
        play { resolves().size == 2 }
        // The first episode loads the playlist and then both segments in order.
        assertEquals(listOf("/media/clip.m3u8", "/media/clip0.ts", "/media/clip1.ts"), fetched().take(3))
        play { resolves().size == 3 }
        assertEquals((1..3).map { "type=series&slug=bab&ep=$it" }, resolves())
        // Waits for the third episode's playlist and for the player to be playing, then runs one
        // more second.
        play { fetched().count { it.endsWith("m3u8") } >= 3 && playing() }
        step(1_000)
        assertTrue(fetched().none { it.endsWith(".mp4") })
        app.back()
        compose.waitForText("الرئيسية")
        // Only the current episode, 3, is in the list.
        assertEquals(listOf("series:bab:3"), backend.store.continueWatching().map { it.key })
    }

    @Test
    fun theNextEpisodeSavesItsProgressAfterTenSecondsOfItsOwn() {
        backend.signedIn()
        // Five runs of the two segments make a 15 s episode.
        val playlist = List(5) { "#EXTINF:1.5,\nclip0.ts\n#EXTINF:1.5,\nclip1.ts\n" }.joinToString("#EXT-X-DISCONTINUITY\n")
        backend.route("media/long.m3u8") {
            MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n$playlist#EXT-X-ENDLIST\n")
        }
        media("clip0.ts"); media("clip1.ts")
        backend.route("api/resolve") { resolveAnswer(""""auto":"${url("media/long.m3u8")}"""") }
        // Episode 1 resumes at 13 s, where its first save comes at once.
        backend.store.savePosition(CwEntry("series:bab:1", "series", "Bab", null, 13_000, 15_000, 0))
        // Closed at the end, so its player is released before the next test.
        launch("player/series/bab/1/2").use {
            // Episode 1 plays its last 2 s, and then episode 2 is resolved.
            play { resolves().size == 2 }
            step(3_000)
            // Passes only once episode 2 has a stored position of its own.
            play { backend.store.savedPosition("series:bab:2") != null }
        }
    }

    @Test
    fun resolveAndPlaybackErrorsShowTheirTextAndRetryResolvesAgain() {
        backend.signedIn()
        // Binds a port and closes it at once, so later connections to that port are refused.
        val refused = ServerSocket(0).use { it.localPort }
        media("clip.mp4")
        val answers = listOf(
            resolveAnswer(""),
            MockResponse().setResponseCode(503),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START),
            resolveAnswer(""""auto":"http://127.0.0.1:$refused/v.mp4""""),
            resolveAnswer(""""auto":"${url("media/clip.mp4")}""""),
        )
        // Answers by the number of resolves so far, this one included: first no qualities, then a
        // 503, a dropped connection, a media URL that is refused, and last the real clip.
        backend.route("api/resolve") { answers[resolves().size - 1] }
        val app = launch("player/series/bab/3/3")
        compose.waitForText("لا توجد جودات متاحة لهذا العنوان")
        compose.onNodeWithText("إعادة المحاولة").performClick()
        // The 503 gives its own text, different from the empty-qualities text.
        compose.waitForText("وصلنا للحد الأقصى من المشاهدات اليوم")
        compose.onNodeWithText("إعادة المحاولة").performClick()
        compose.waitForText("الاتصال ضعيف — تحقق من الإنترنت وحاول مجدداً")
        compose.waitForText("الاتصال ضعيف")
        // Limited to the dialog's button, since the dropped connection also shows a retry button
        // outside the dialog.
        compose.onNode(hasText("إعادة المحاولة") and hasAnyAncestor(isDialog())).performClick()
        // The media server refuses the connection: ExoPlayer's error shows with the dialog again.
        play { shown("تعذر تحميل الفيديو — تحقق من الاتصال وحاول مجدداً") && shown("الاتصال ضعيف") }
        compose.onNode(hasText("إعادة المحاولة") and hasAnyAncestor(isDialog())).performClick()
        play { "/media/clip.mp4" in fetched() && playing() }
        // The last episode ends without resolving another; at its end no position is kept.
        step(5_000)
        // Five resolves in all: the four failed answers and the clip. No sixth follows episode 3.
        assertEquals(5, resolves().size)
        app.back()
        compose.waitForText("الرئيسية")
        // Nothing is saved for the last episode once it has ended.
        assertEquals(emptyList<Any>(), backend.store.continueWatching())
    }

    @Test
    fun idSeasonFormShowsTimeSeeksAdvancesEpisodesPlaysAnywayAndItsEntryOpensDetail() {
        backend.signedIn()
        backend.json("api/home", """{"rows":[]}""")
        backend.json("api/detail", """{"type":"series","slug":"bab","title":"Bab"}""")
        // While down is true the clip's route drops every connection, so the first load fails
        // after its sources arrive.
        var down = true
        backend.route("media/clip.mp4") {
            if (down) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
            else MockResponse().setBody(Buffer().write(File("stubs/media/clip.mp4").readBytes()))
        }
        backend.route("api/resolve") {
            // Only the first resolve fails; every later one offers the clip.
            if (resolves().size == 1) MockResponse().setResponseCode(503)
            else resolveAnswer(""""auto":"${url("media/clip.mp4")}"""")
        }
        // The test holds the episode number. The player reports changes through onEpisodeChange,
        // which feeds the next composition.
        val episode = mutableIntStateOf(1)
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        host.get().setContent {
            OrxPlayer("series", "bab", 1, episode.intValue, "Bab", "", backend.store, onClose = {},
                episodeCount = 3, onEpisodeChange = { episode.intValue = it })
        }
        // The first fetch fails: its retry fetches the sources again.
        play { shown("إعادة المحاولة") }
        compose.onNodeWithText("إعادة المحاولة").performClick()
        // The clip's connection drops: playing anyway loads it again.
        play { shown("كمّل التشغيل") }
        down = false
        compose.onNodeWithText("كمّل التشغيل").performClick()
        play { shown("0:01 / 0:03") }
        play { episode.intValue == 3 && shown("0:01 / 0:03") }
        // Episode 1 is resolved twice, for the failed call and its retry, then episodes 2 and 3.
        assertEquals(listOf(1, 1, 2, 3).map { "type=series&slug=bab&ep=$it" }, resolves())
        compose.onAllNodesWithContentDescription("وقّف")[0].performClick()
        // The bar runs from the bottom play button to the time label and its 4 dp padding.
        val play = compose.onAllNodesWithContentDescription("تشغيل").fetchSemanticsNodes().maxBy { it.boundsInRoot.bottom }.boundsInRoot
        val label = compose.onNodeWithText("/ 0:03", substring = true).fetchSemanticsNode().boundsInRoot
        val end = label.left - with(compose.density) { 4.dp.toPx() }
        // Clicks 80% along the bar at the label's height. On the 3 s clip that lands near 2.4 s,
        // shown as 0:02.
        compose.onRoot().performTouchInput { click(Offset(play.right + 0.8f * (end - play.right), label.center.y)) }
        compose.waitForText("0:02 / 0:03")
        // Paused, with no error left over from before the sources came.
        assertTrue(!shown("إعادة المحاولة"))
        compose.onNodeWithContentDescription("رجوع").performClick()
        val saved = backend.store.continueWatching().single()
        // Hosted this way, the entry key is bab_1_3 instead of the series:bab:N form.
        assertEquals("bab_1_3", saved.key)
        // The saved position is 0.8 of the duration, within 0.02, matching the click.
        assertEquals(0.8, saved.positionMs.toDouble() / saved.durationMs, 0.02)
        // Tears the host down so its player stops before the app is launched.
        host.pause().stop().destroy()
        backend.launch().use {
            // The home rows are empty, so this Bab entry is the saved continue-watching one.
            compose.waitForText("Bab")
            compose.onNodeWithText("Bab").performClick()
            compose.waitUntil(5_000) { backend.requestsTo("api/detail").isNotEmpty() }
        }
        // The entry opens detail by type and slug only, with no episode.
        assertEquals("type=series&slug=bab", backend.requestsTo("api/detail").single().requestUrl!!.query)
    }
}
