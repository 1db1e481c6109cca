/*
 * Drives the home, browse, search and series detail screens of MainActivity under Robolectric
 * against TestBackend. Each test fills TestBackend's routes with JSON before launching, so the
 * requests made while the first screen loads find their answers. It then clicks through the UI
 * with the compose rule and checks two things: what appears on screen, and which API requests went
 * out. Query strings are matched exactly through waitForRequest. Requests are recorded in arrival
 * order, so last() gives the most recent one.
 */
package ma.orx.stream

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ma.orx.stream.data.CwEntry
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// Tall enough that the home rows and the whole detail page are laid out without scrolling, while
// the first browse page still ends below the screen.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class ScreensTest {
    /**
     * Starts a MockWebServer for each test, points ApiClient at it, and shuts it down afterwards;
     * its store and routes are what each test arranges.
     */
    @get:Rule val backend = TestBackend()
    /**
     * An empty rule hosts no content of its own and finds the Compose tree of whatever activity
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds a JSON answer for route lambdas that pick the body per request; MockResponse's status
     * stays at its default of 200.
     */
    private fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Reads one query parameter of a recorded request, giving null when the request lacks it.
     */
    private fun RecordedRequest.q(name: String) = requestUrl!!.queryParameter(name)

    /** Waits for a request to path matching the check, e.g. "type=movies&page=1" (other keys absent). */
    private fun waitForRequest(path: String, query: String) = compose.waitUntil(10_000) {
        // Compares the whole set of query keys, not a subset. Both sides become key=value pairs
        // sorted, so key order does not matter but an extra key fails the match. For example,
        // page=1&type=movies matches "type=movies&page=1", while type=movies&page=1&genre=28 does
        // not.
        backend.requestsTo(path).any { r ->
            val url = r.requestUrl!!
            url.queryParameterNames.sorted().joinToString("&") { "$it=${url.queryParameter(it)}" } ==
                query.split("&").sorted().joinToString("&")
        }
    }

    /**
     * Sends a system back press through the activity's OnBackPressedDispatcher, run on the main
     * thread by onActivity.
     */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun homeShowsHeroContinueWatchingAndRowsThatOpenBrowseAndDetail() {
        backend.signedIn()
        // The entry's id "series:bab:3" carries the slug that the detail request at the end of
        // this test must use.
        backend.store.savePosition(CwEntry("series:bab:3", "series", "Bab CW", null, 30_000, 100_000, 1))
        backend.json("api/home", """{"rows":[
            {"key":"trending","title":"الرائج","items":[{"type":"movie","id":7,"title":"Hero Film"},{"type":"movie","id":8,"title":"Second"}]},
            {"key":"movies","title":"أفلام جديدة","items":[{"type":"movie","id":9,"title":"Row Film"}]}]}""")
        // One detail route serves both kinds by the type parameter: the hero movie with its
        // overview for movies, and the Bab series for anything else.
        backend.route("api/detail") { r ->
            if (r.q("type") == "movie") ok("""{"type":"movie","id":7,"title":"Hero Film","overview":"Hero overview"}""")
            else ok("""{"type":"series","slug":"bab","title":"Bab Detail"}""")
        }
        backend.launch().use { app ->
            compose.waitForText("Hero overview")
            compose.onNodeWithText("Hero Film").assertExists()
            // The trending row gives only the hero; it is not listed as a row of its own.
            compose.onNodeWithText("الرائج").assertDoesNotExist()
            // The trending row's second item must not appear anywhere, so nothing beyond the hero
            // is taken from that row.
            compose.onNodeWithText("Second").assertDoesNotExist()
            compose.onNodeWithText("متابعة المشاهدة").assertExists()
            compose.onNodeWithText("Row Film").assertExists()

            // Only the movies row is listed here, so its single "show all" link must request
            // browse page 1 of type movies with no filter keys.
            compose.onNodeWithText("عرض الكل").performClick()
            waitForRequest("api/browse", "type=movies&page=1")
            // Back returns to home, where the continue-watching card is waited for again before it
            // is clicked.
            app.back()

            compose.waitForText("Bab CW")
            compose.onNodeWithText("Bab CW").performClick()
            // The card opens detail by the type and slug taken from its entry, not by a numeric
            // id.
            waitForRequest("api/detail", "type=series&slug=bab")
            compose.waitForText("Bab Detail")
        }
    }

    @Test
    fun browseLoadsPagesAndEachTypesFilterReloadsPageOne() {
        backend.signedIn()
        // Answers two pages for any type. Page 1 holds 30 items and page 2 holds 10, numbered by n
        // = (page - 1) * 30 + i. For page 2, i = 1 gives M31 and i = 10 gives M40, matching the
        // total of 40 shown in the header text.
        backend.route("api/browse") { r ->
            val page = r.q("page")!!.toInt()
            val items = (1..if (page == 1) 30 else 10).joinToString(",") { i ->
                val n = (page - 1) * 30 + i
                """{"type":"${r.q("type")}","id":$n,"slug":"s$n","title":"M$n"}"""
            }
            ok("""{"type":"${r.q("type")}","page":$page,"pages":2,"total":40,"items":[$items]}""")
        }
        // Each type gets a different filter kind: a numeric genre id for movies, a list of years
        // for series, and a genre slug for anime. Browse requests then carry genre=28, year=2023
        // or genre=shonen.
        backend.route("api/genres") { r ->
            when (r.q("type")) {
                "movies" -> ok("""{"type":"movies","genres":[{"id":28,"name":"أكشن"}]}""")
                "series" -> ok("""{"type":"series","years":["2024","2023"]}""")
                else -> ok("""{"type":"anime","genres":[{"slug":"shonen","name":"شونين"}]}""")
            }
        }
        backend.launch().use {
            compose.waitForText("الأفلام")
            compose.onNodeWithText("الأفلام").performClick()
            compose.waitForText("M1")
            compose.onNodeWithText("40 عنوان").assertExists()
            waitForRequest("api/browse", "type=movies&page=1")
            // Until the list is scrolled, only page 1 has been asked for.
            assertTrue(backend.requestsTo("api/browse").none { it.q("page") == "2" })

            // Scrolls the scrollable node that holds M1 to index 29, the last item of page 1,
            // which must trigger the page 2 request.
            compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("M1"))).performScrollToIndex(29)
            waitForRequest("api/browse", "type=movies&page=2")

            compose.waitForText("أكشن")
            compose.onNodeWithText("أكشن").performClick()
            // Choosing a genre reloads from page 1 with the genre id added, rather than keeping
            // page 2.
            waitForRequest("api/browse", "type=movies&page=1&genre=28")
            compose.onNodeWithText("أكشن").assertIsSelected()

            // Switching to series drops the movie genre: the next expected request has year but no
            // genre key, and waitForRequest rejects extra keys.
            compose.onNodeWithText("المسلسلات").performClick()
            compose.waitForText("2023")
            compose.onNodeWithText("2023").performClick()
            waitForRequest("api/browse", "type=series&page=1&year=2023")

            compose.onNodeWithText("الأنمي").performClick()
            compose.waitForText("شونين")
            compose.onNodeWithText("شونين").performClick()
            waitForRequest("api/browse", "type=anime&page=1&genre=shonen")
        }
    }

    @Test
    fun searchShowsEachKindFoundSendsNoBlankQueryAndOpensAResult() {
        backend.signedIn()
        backend.route("api/search") { r ->
            if (r.q("q") == "bab") ok("""{"query":"bab","movies":[{"type":"movie","id":3,"title":"Bab Film"}],
                "series":[{"type":"series","slug":"bab","title":"Bab Series"}],"anime":[]}""")
            else ok("""{"query":"zzz"}""")
        }
        backend.launch().use {
            compose.waitForText("بحث")
            compose.onNodeWithText("بحث").performClick()
            compose.waitForText("قلّب على فيلم، مسلسل ولا أنمي")
            val field = compose.onNode(hasSetTextAction())
            field.performTextInput("   ")
            // Blank text submitted through the IME action must send no search request at all.
            field.performImeAction()
            compose.waitForIdle()
            // Only waitForIdle stands before this check, so it proves no request went out before
            // the UI settled.
            assertEquals(0, backend.requestsTo("api/search").size)

            // The zzz answer holds only a query key, which must be shown as the no-results text.
            field.performTextClearance(); field.performTextInput("zzz"); field.performImeAction()
            compose.waitForText("لا توجد نتائج")

            field.performTextClearance(); field.performTextInput(" bab "); field.performImeAction()
            compose.waitForText("Bab Series")
            // The padded input " bab " is sent trimmed as q=bab.
            assertEquals("bab", backend.requestsTo("api/search").last().q("q"))
            // Each kind found gets a section titled as its tab; the nav bar holds the other label.
            compose.onAllNodesWithText("الأفلام").assertCountEquals(2)
            compose.onAllNodesWithText("المسلسلات").assertCountEquals(2)
            // Anime came back as an empty list, so only its nav label shows: a kind found empty
            // gets no section.
            compose.onAllNodesWithText("الأنمي").assertCountEquals(1)
            compose.onNodeWithText("Bab Film").assertExists()

            compose.onNodeWithText("Bab Series").performClick()
            waitForRequest("api/detail", "type=series&slug=bab")
        }
    }

    @Test
    fun seriesDetailSwitchesVersionsMovesEpisodesAndOpensThePlayer() {
        backend.signedIn()
        backend.json("api/home", """{"rows":[{"key":"series","title":"مسلسلات","items":[{"type":"series","slug":"bab","title":"Bab"}]}]}""")
        // Dubbed episodes are 1 to 3 and subtitled ones only 2 and 3. The sub version therefore
        // starts at episode 2, and the version buttons show the counts 3 and 2.
        backend.json("api/detail", """{"type":"series","slug":"bab","title":"Bab","episodes_dubbed":[1,2,3],"episodes_sub":[2,3]}""")
        backend.launch().use { app ->
            // Plays through the player route: its resolve request carries slug, episode and
            // version (answered 404, so nothing plays) and its title bar the title and episode.
            fun playsThenBack(ep: Int, v: String, click: () -> Unit) {
                // Counts resolve requests before the click so the wait below reacts only to the
                // new one.
                val before = backend.requestsTo("api/resolve").size
                click()
                compose.waitUntil(20_000) { backend.requestsTo("api/resolve").size > before }
                val r = backend.requestsTo("api/resolve").last()
                // The newest resolve request must carry type series, slug bab, the chosen episode,
                // and the version as dubbed or sub.
                assertEquals(listOf("series", "bab", "$ep", v), listOf(r.q("type"), r.q("slug"), r.q("ep"), r.q("v")))
                compose.waitForText("Bab — الحلقة $ep")
                app.back()
                // After back, the detail page is waited for again by its dubbed label before the
                // next step.
                compose.waitForText("مدبلج (3)")
                compose.waitForIdle()
            }
            compose.waitForText("Bab")
            compose.onNodeWithText("Bab").performClick()
            compose.waitForText("مدبلج (3)")
            compose.onNodeWithText("مترجم (2)").assertExists()
            compose.onNodeWithText("مشاهدة الحلقة 1").assertExists()
            // On episode 1 there is no previous-episode button.
            compose.onNodeWithText("الحلقة السابقة").assertDoesNotExist()

            // From episode 1 the next-episode button plays dubbed episode 2.
            playsThenBack(2, "dubbed") { compose.onNodeWithText("الحلقة التالية").performClick() }
            // Episode 3 is picked from the episode list by its exact text among clickable nodes,
            // which leaves out labels that merely contain 3.
            playsThenBack(3, "dubbed") { compose.onNode(hasText("3") and hasClickAction()).performClick() }

            // Switching version moves to that version's first episode, and back again.
            compose.onNodeWithText("مترجم (2)").performClick()
            compose.waitForText("مشاهدة الحلقة 2")
            // The sub version lists no episode 1, so no clickable node reads exactly 1.
            compose.onNode(hasText("1") and hasClickAction()).assertDoesNotExist()
            compose.onNodeWithText("مدبلج (3)").performClick()
            compose.waitForText("مشاهدة الحلقة 1")

            compose.onNodeWithText("مترجم (2)").performClick()
            compose.waitForText("مشاهدة الحلقة 2")
            playsThenBack(1, "sub") { compose.onNodeWithText("الحلقة السابقة").performClick() }
            // Sub is picked again after coming back, before the main watch button plays sub
            // episode 2.
            compose.onNodeWithText("مترجم (2)").performClick()
            playsThenBack(2, "sub") { compose.onNodeWithText("مشاهدة الحلقة 2").performClick() }
        }
    }
}
