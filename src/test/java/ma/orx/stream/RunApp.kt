package ma.orx.stream

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ma.orx.stream.data.ApiClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The run example, kept out of the default test run: starts MainActivity under Robolectric
 * against the server in -Dorx.api (e.g. the stand-in in stubs/), signs in when -Dorx.login and
 * -Dorx.password are given, and prints what the screen shows.
 *   mvn -B test -Dtest=RunApp -Dorx.api=http://127.0.0.1:8080/
 */
@RunWith(AndroidJUnit4::class)
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun settle() {
        // Lets network answers arrive and the screen recompose.
        repeat(20) { Thread.sleep(100); compose.waitForIdle() }
    }

    @Test
    fun run() {
        ApiClient.baseUrl = System.getProperty("orx.api") ?: "http://127.0.0.1:8080/"
        ActivityScenario.launch(MainActivity::class.java).use {
            settle()
            val login = System.getProperty("orx.login")
            if (login != null && compose.onAllNodesWithText("تسجيل الدخول").fetchSemanticsNodes().isNotEmpty()) {
                val fields = compose.onAllNodesWithText("كلمة السر", substring = true)
                compose.onAllNodesWithText("اسم المستخدم", substring = true)[0].performTextInput(login)
                fields[0].performTextInput(System.getProperty("orx.password") ?: "")
                compose.onAllNodesWithText("تسجيل الدخول")[1].performClick()
                settle()
            }
            println(compose.onRoot(useUnmergedTree = true).printToString())
        }
    }
}
