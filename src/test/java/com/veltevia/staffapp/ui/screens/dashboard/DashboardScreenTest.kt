/*
 * Drives the signed-in app under Robolectric to check the dashboard's punch button and its logout.
 * Each test opens the app with startApp and follows on-screen text. Each then checks the backend
 * or the token store directly with blocking calls. The first test punches in over HTTP while the
 * capture screen is open, then goes back and expects the dashboard to show the new status. The
 * second logs out and expects back from the login screen to finish the activity.
 */
package com.veltevia.staffapp.ui.screens.dashboard

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.tokenManager
import com.veltevia.staffapp.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs first and its teardown runs
     * last.
     */
    @get:Rule(order = 0) val drain = DrainMainLooper()
    /**
     * An empty compose rule launches no activity of its own; startApp opens one and the rule finds
     * its content.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun punchButtonFollowsTheStatusAfterComingBackFromAPunch() {
        startApp()
        compose.waitForText("Asha Verma")
        compose.waitForText("PUNCH IN")
        compose.onNodeWithText("PUNCH IN").performScrollTo().performClick()
        // Waiting for the capture screen shows the dashboard was left before the punch is made
        // directly against the server.
        compose.waitForText("Capture Photo")
        // The punch itself goes to the backend over HTTP with the stored token.
        val checkIn = runBlocking {
            val text = { s: String -> s.toRequestBody("text/plain".toMediaType()) }
            // The photo part is 16 zero bytes sent as image/jpeg under the name p.jpg; the other
            // four parts are plain text.
            val photo = MultipartBody.Part.createFormData("photo", "p.jpg", ByteArray(16).toRequestBody("image/jpeg".toMediaType()))
            RetrofitClient.service.punchIn(photo, text("12.97"), text("77.59"), text("North Gate"), text("local"))
            // The check-in time the server now reports is read back, so the screen can be matched
            // to it exactly. Either double bang fails the test if the dashboard data or the time
            // is null.
            RetrofitClient.service.getDashboard().data!!.today.checkInTime!!
        }
        // Going back must bring the dashboard up to date on its own: PUNCH OUT, the server's time
        // and the place must all appear.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("PUNCH OUT")
        compose.waitForText(checkIn)
        compose.waitForText("North Gate")
    }

    @Test
    fun logoutClearsTheStoreAndBackDoesNotReturn() {
        val scenario = startApp()
        compose.waitForText("PUNCH IN")
        compose.onNodeWithContentDescription("Logout").performClick()
        compose.waitForText("Staff ID")
        // The token flow's first value being null shows that logout removed the stored token.
        assertNull(runBlocking { tokenManager.token.first() })
        var finishing = false
        // onActivity runs the block on the main thread, so the back press and the isFinishing read
        // happen in order with no race from the test thread.
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            finishing = it.isFinishing
        }
        assertTrue("Back from login after logout leaves the app", finishing)
    }
}
