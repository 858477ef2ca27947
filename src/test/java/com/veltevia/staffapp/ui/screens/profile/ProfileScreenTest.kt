/*
 * Exercises the profile screen: showing the server's profile, an edit request, photo and document
 * uploads, a password change, and logout. openProfile keeps the ActivityScenario so pick can
 * answer the system picker the app opens. The profile helper reads the server's profile with a
 * blocking call and is polled by one test. The compose rule runs effects on Dispatchers.Main, and
 * the upload and password waits allow up to 30 seconds.
 */
package com.veltevia.staffapp.ui.screens.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.MainActivity
import com.veltevia.staffapp.app
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.tokenManager
import com.veltevia.staffapp.waitForText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    // Effects resume on the main thread, as on a phone, not on the thread that ended their wait.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(Dispatchers.Main)
    /**
     * Set by openProfile; pick reads it, so calling pick first throws.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun openProfile() {
        scenario = startApp()
        compose.waitForText("PUNCH")
        compose.onAllNodesWithText("Profile").onFirst().performClick()
        compose.waitForText("Full Name")
    }

    /**
     * Each call is a separate blocking request on the test thread; the double bang fails the test
     * if the profile data is null.
     */
    private fun profile() = runBlocking { RetrofitClient.service.getProfile().data!! }

    /** Plays the system picker the app opened, answering with [file]. */
    private fun pick(file: File) = scenario.onActivity {
        val shadow = shadowOf(it)
        // Takes the activity the app launched for a result and answers it with the file's URI as a
        // chosen result.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun showsTheServersProfileAndSwitchesTabs() {
        openProfile()
        // onFirst is used because the name can appear in more than one place on the screen.
        compose.onAllNodesWithText("Asha Verma").onFirst().assertExists()
        compose.onNodeWithText("Work").performClick()
        compose.waitForText("Reporting Manager")
        // The designation on the Work tab comes from the same server profile.
        compose.onAllNodesWithText("Field Executive").onFirst().assertExists()
    }

    @Test
    fun updateRequestReachesServerAndBlocksSave() {
        openProfile()
        compose.onNodeWithContentDescription("Edit").performClick()
        // Needing both the label and an editable text action picks the input rather than other
        // Phone text; replacement clears the old number.
        compose.onNode(hasText("Phone") and hasSetTextAction()).performTextReplacement("9000011111")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Polls the server itself for up to 30 seconds until an edit request is pending.
        compose.waitUntil(30_000) { profile().editRequest?.status == "pending" }
        // The requested change is stored under the phone key.
        assertEquals("9000011111", profile().editRequest!!.requestedData["phone"])
        compose.waitForText("Update request awaiting approval")
        compose.onNodeWithContentDescription("Edit").performClick()
        // While a request is pending, Save must stay disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
    }

    @Test
    fun photoUploadChangesThePhotoVersion() {
        openProfile()
        val before = profile().personal.profilePhoto
        // The client's image version is read before the upload so any change can be seen.
        val version = RetrofitClient.imageVersion.value
        val jpeg = File(app.cacheDir, "face.jpg").apply {
            // A 64 by 64 bitmap is compressed as JPEG at quality 90, so the file holds a real
            // image.
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        compose.onNodeWithContentDescription("Edit").performClick()
        // The button reads Choose Photo when the profile has no photo yet, otherwise Change Photo.
        compose.onNodeWithText(if (before == null) "Choose Photo" else "Change Photo").performClick()
        pick(jpeg)
        compose.onNodeWithText("Upload Photo").performClick()
        compose.waitForText("Profile photo uploaded successfully", 30_000)
        // After the upload, both the client's image version and the server's photo must differ
        // from before.
        assertNotEquals(version, RetrofitClient.imageVersion.value)
        assertNotEquals(before, profile().personal.profilePhoto)
    }

    @Test
    fun uploadedDocumentAppearsInTheList() {
        openProfile()
        // The file holds only a PDF header line and an end-of-file marker.
        val pdf = File(app.filesDir, "licence.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        compose.onNodeWithText("Documents").performClick()
        compose.onNodeWithContentDescription("Upload").performClick()
        compose.onNodeWithText("Document Number").performTextInput("DL-778899")
        compose.onNodeWithText("Choose PDF").performClick()
        pick(pdf)
        compose.onNodeWithText("Upload Document").performClick()
        // The list shows the number with a No: prefix once the upload is in.
        compose.waitForText("No: DL-778899", 30_000)
    }

    @Test
    fun shortPasswordIsNotSentAndWrongCurrentPasswordIsRefused() {
        openProfile()
        compose.onNodeWithText("Security").performClick()
        compose.onNodeWithContentDescription("Change Password").performClick()
        compose.onNodeWithText("Current Password").performTextInput("wrong-pass")
        compose.onNodeWithText("New Password").performTextInput("abc12")
        compose.onNodeWithText("Confirm New Password").performTextInput("abc12")
        compose.onNodeWithText("Update Password").performClick()
        // abc12 has five characters, one short of six.
        compose.waitForText("New password must be at least 6 characters")
        // The form stays open: nothing was sent.
        compose.onNodeWithText("Update Password").assertExists()
        // Replacement sets both fields to abc123, six characters, so this time the request is
        // sent.
        compose.onNodeWithText("New Password").performTextReplacement("abc123")
        compose.onNodeWithText("Confirm New Password").performTextReplacement("abc123")
        compose.onNodeWithText("Update Password").performClick()
        // The server refuses the wrong current password with this message.
        compose.waitForText("Current password is incorrect", 30_000)
    }

    @Test
    fun logoutClearsTheStoreAndReturnsToLogin() {
        openProfile()
        compose.onNodeWithContentDescription("Logout").performClick()
        compose.waitForText("Staff ID")
        // The token flow's first value being null shows logout removed the stored token.
        assertNull(runBlocking { tokenManager.token.first() })
    }
}
