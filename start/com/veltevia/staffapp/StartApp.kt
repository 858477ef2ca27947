/*
 * The single `start()` test walks the signed-in app screen by screen and leaves everything except
 * the logs and screenshots unchanged. Each screen is opened from the dashboard, either by its
 * first text match or by content description. The test waits for one expected text, records the
 * screen with `show`, then goes back and waits for the dashboard name again before the next entry.
 */
package com.veltevia.staffapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example: run by the README's start command. It launches MainActivity in Robolectric
 * against the backend replacement, signs in through the login screen as a user would, opens each
 * screen, prints what it shows and writes a screenshot of each to target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * The rule is empty because `startApp` launches the activity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun start() {
        // `show("login", "Staff ID")` below waits for the login screen, so the app must start at
        // login here.
        scenario = startApp(staffId = null)
        show("login", "Staff ID")
        // These credentials must match a staff account the backend knows; the dashboard is then
        // expected to show "Asha Verma".
        compose.onNodeWithText("Staff ID").performTextInput("EMP001")
        compose.onNodeWithText("Password").performTextInput("pass123")
        compose.onNodeWithText("Sign In").performClick()
        show("dashboard", "Asha Verma")
        for ((screen, entry, shows) in listOf(
            Triple("attendance", "Attendance", "Hours:"), Triple("payroll", "Payroll", "Payable days"),
            Triple("loan", "Loans", "Outstanding"), Triple("profile", "Profile", "Full Name"),
        )) {
            // `onFirst` takes the first of possibly several nodes with the text, where
            // `onNodeWithText` would fail on more than one match.
            compose.onAllNodes(hasText(entry)).onFirst().performClick()
            show(screen, shows)
            // Back is pressed through the dispatcher on the main thread.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // With `shot = false`, this call only waits for the dashboard, so nothing is printed
            // or saved.
            show("dashboard", "Asha Verma", shot = false)
        }
        for ((screen, entry, shows) in listOf(Triple("notifications", "Notifications", "unread"), Triple("insurance", "Insurance", "Policy No"))) {
            // These two entries are found by content description rather than by visible text.
            compose.onNode(hasContentDescription(entry)).performClick()
            show(screen, shows)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            show("dashboard", "Asha Verma", shot = false)
        }
    }

    private fun show(name: String, waitFor: String, shot: Boolean = true) {
        compose.waitForText(waitFor)
        // Waiting for idle after the text appears lets composition settle before the text dump and
        // the screenshot.
        compose.waitForIdle()
        if (!shot) return
        // A match-all matcher on the unmerged tree collects the Text of every node. The texts come
        // in node order, with blanks and repeats dropped.
        val texts = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            .filter { it.isNotBlank() }.distinct()
        println("== $name ==\n" + texts.joinToString(" | "))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is sized to the decor view, and that size comes from the `w411dp-h891dp`
            // qualifiers. NATIVE graphics mode is what makes `draw` paint real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative, so `target/screenshots/` lands under the working directory of
            // the test run, and each screen overwrites its file from the last run.
            val out = File("target/screenshots/$name.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
