/*
 * Drives the sign-in and registration screens through the Compose test rule against TestBackend.
 * It checks the text each server answer shows, the JSON body each request carries, and what the
 * store keeps. Every test starts with backend.launch and waits for the login screen's register
 * link, and the register tests then press that link. The helpers find fields by their label text
 * and buttons by text plus a click action, so labels must match the screen exactly. Each test sets
 * the answer for a path before the press that sends the request.
 */
package ma.orx.stream

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    /**
     * Requiring a click action skips plain text nodes with the same label. performScrollTo brings
     * a button below the fold onto the screen before the click.
     */
    private fun press(label: String) = compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()

    /**
     * Counts nodes without asserting, so it can also check that a text is absent. With substring
     * set, it matches part of a longer text.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reads the body of the latest request to path as UTF-8. last() throws if no request was made.
     */
    private fun body(path: String) = backend.requestsTo(path).last().body.readUtf8()

    private fun openLogin() {
        backend.launch()
        compose.waitForText("تحب تعمل حساب جديد؟ سجّل")
    }

    private fun openRegister() {
        openLogin()
        press("تحب تعمل حساب جديد؟ سجّل")
        compose.waitForText("إنشاء حساب جديد")
    }

    /**
     * The confirmation defaults to the password, so a call with three arguments fills a matching
     * pair.
     */
    private fun register(u: String, e: String, p: String, c: String = p) {
        type("اسم المستخدم (حروف صغيرة وأرقام و _)", u)
        type("البريد الإلكتروني", e)
        type("كلمة السر (6 أحرف على الأقل)", p)
        type("تأكيد كلمة السر", c)
        press("إنشاء الحساب")
    }

    @Test
    fun signInChecksFieldsShowsErrorsThenOpensHomeAndSavesToken() {
        openLogin()
        val missing = "عمّر جميع الخانات."
        press("تسجيل الدخول")
        compose.waitForText(missing)
        // A login of spaces counts as empty.
        type("اسم المستخدم أو البريد الإلكتروني", "   ")
        type("كلمة السر", "secret")
        press("تسجيل الدخول")
        compose.waitForText(missing)
        // Neither attempt reached the server: the empty check runs on the client, after trimming
        // the login.
        assertTrue(backend.requestsTo("api/auth-login").isEmpty())

        backend.json("api/auth-login", """{"ok":false,"error":"bad_credentials"}""", 401)
        type("اسم المستخدم أو البريد الإلكتروني", "  ali ")
        press("تسجيل الدخول")
        compose.waitForText("اسم المستخدم أو كلمة السر غير صحيحة.")
        // The login is sent trimmed ("  ali " becomes "ali"), and the password is sent as typed
        // earlier.
        assertEquals("""{"login":"ali","password":"secret"}""", body("api/auth-login"))

        backend.json("api/auth-login", """{"ok":true,"token":"t9","username":"ali"}""")
        press("تسجيل الدخول")
        // Success leaves the auth screens for home, and the home tab is the selected one.
        compose.waitForText("الرئيسية")
        compose.onNodeWithText("الرئيسية").assertIsSelected()
        // The token and username from the success answer are saved in the store.
        assertEquals("t9", backend.store.getAuthToken())
        assertEquals("ali", backend.store.getAuthUsername())
    }

    @Test
    fun notVerifiedOffersResendThatSendsTheLoginAndShowsItsNote() {
        backend.json("api/auth-login", """{"ok":false,"error":"not_verified"}""", 403)
        backend.json("api/auth-resend", """{"ok":true,"email_sent":true}""")
        openLogin()
        type("اسم المستخدم أو البريد الإلكتروني", " ali@mail.com ")
        type("كلمة السر", "secret")
        press("تسجيل الدخول")
        compose.waitForText("هاد الحساب ما زال ما تأكدش — تحقق من بريدك الإلكتروني.")
        val resend = "صيفط ليا رابط التأكيد مرة أخرى"
        press(resend)
        compose.waitForText("صيفطنا ليك رابط التأكيد مرة أخرى — شوف بريدك الإلكتروني.")
        // The resend body holds only the trimmed login from the form, with no password.
        assertEquals("""{"login":"ali@mail.com"}""", body("api/auth-resend"))

        // A resend the server could not mail says so instead.
        backend.json("api/auth-resend", """{"ok":true,"email_sent":false}""")
        // Waits until the resend button is on screen again before the second press.
        compose.waitForText(resend)
        press(resend)
        compose.waitForText("ما قدرناش نصيفطو الرابط — جرّب مرة أخرى.")
        // Both presses reached the server, so resend can be used more than once.
        assertEquals(2, backend.requestsTo("api/auth-resend").size)
    }

    @Test
    fun registerChecksInOrderShowsOnlyFirstFailureThenTakenName() {
        openRegister()
        val badUser = "اسم المستخدم: 3 حتى 20 حرف، حروف صغيرة وأرقام و _ فقط."
        val badEmail = "البريد الإلكتروني غير صالح."
        val shortPw = "كلمة السر خاصها 6 أحرف على الأقل."
        val mismatch = "كلمتا السر غير متطابقتين."
        val all = listOf(badUser, badEmail, shortPw, mismatch)
        // Waits for expected and checks that every other message in the list is absent, so exactly
        // one validation error shows at a time.
        fun only(expected: String) {
            compose.waitForText(expected)
            all.filter { it != expected }.forEach { assertTrue(it, !shows(it)) }
        }
        // Each call corrects one more field, so the failures appear in order. "ab" is too short,
        // "nope" is not an email, "123" has fewer than 6 characters, and "1234567" differs from
        // "123456".
        register("ab", "nope", "123", "xyz")
        only(badUser)
        register("ali", "nope", "123", "xyz")
        only(badEmail)
        register("ali", "a@b.co", "123", "xyz")
        only(shortPw)
        register("ali", "a@b.co", "123456", "1234567")
        only(mismatch)
        // All four failures were caught without a request.
        assertTrue(backend.requestsTo("api/auth-register").isEmpty())

        backend.json("api/auth-register", """{"ok":false,"error":"taken"}""", 409)
        register("ali", "a@b.co", "123456")
        // A 409 answer with error taken shows the name-taken message.
        compose.waitForText("هاد الاسم مستعمل — اختار اسم آخر.")
    }

    @Test
    fun goodRegisterShowsConfirmationAndWarnsWhenMailNotSent() {
        val warning = "ولكن ما قدرناش نصيفطو البريد"
        backend.json("api/auth-register", """{"ok":true,"email_sent":true}""")
        openRegister()
        register("  Ali_9 ", " Ali@Mail.COM ", "Secret 1")
        compose.waitForText("صيفطنا ليك رابط التأكيد لـ ali@mail.com", substring = true)
        // Username and email are trimmed and lowercased ("  Ali_9 " becomes "ali_9"). The password
        // keeps its capital and its inner space.
        assertEquals("""{"username":"ali_9","email":"ali@mail.com","password":"Secret 1"}""", body("api/auth-register"))
        assertTrue(!shows(warning, substring = true))

        // Back to login and in again: a fresh form, and an unsent mail adds the warning.
        press("رجوع لتسجيل الدخول")
        compose.waitForText("تحب تعمل حساب جديد؟ سجّل")
        press("تحب تعمل حساب جديد؟ سجّل")
        // The answer changes after the form reopens but before the new submit, so only the second
        // register sees email_sent false.
        backend.json("api/auth-register", """{"ok":true,"email_sent":false}""")
        compose.waitForText("إنشاء الحساب")
        register("sara", "s@b.co", "123456")
        compose.waitForText(warning, substring = true)
        // The confirmation names the second address.
        assertTrue(shows("صيفطنا ليك رابط التأكيد لـ s@b.co", substring = true))
    }
}
