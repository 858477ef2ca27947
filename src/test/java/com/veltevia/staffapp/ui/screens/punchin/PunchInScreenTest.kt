/*
 * Robolectric tests that drive the punch-in and punch-out screens end to end and then check the
 * outcome on screen, in ReminderPrefs, in the cache directory and on the server. Before each test,
 * camera and fine-location permissions are granted, a GPS fix is simulated, and the geocoder
 * shadow turns any fix into one fixed address. The screen's camera request is played by hand.
 * `cameraRequest` takes the recorded `ACTION_IMAGE_CAPTURE` intent, and `shoot` writes a JPEG to
 * that intent's `EXTRA_OUTPUT` URI and returns `RESULT_OK`. `photoAndFix` chains the two between
 * waits for the location and photo captions.
 */
package com.veltevia.staffapp.ui.screens.punchin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.MainActivity
import com.veltevia.staffapp.app
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.ReminderPrefs
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/**
 * Registering the shadow here makes every `Geocoder.getFromLocation` call in these tests return
 * the address below, whatever the coordinates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PunchInScreenTest.MgRoadGeocoder::class])
class PunchInScreenTest {
    /**
     * With order 0, this is the outer rule, so its setup runs before the compose rule's setup and
     * its teardown runs after the compose rule's teardown.
     */
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /** The phone's geocoder: every fix lies on MG Road, Pune. */
    @Implements(Geocoder::class)
    class MgRoadGeocoder {
        @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            listOf(Address(Locale.US).apply { locality = "Pune"; setAddressLine(0, "12 MG Road, Pune") })
    }

    /**
     * Runs before every test. A test can still narrow these grants afterwards, as the
     * camera-denied test does.
     */
    @Before fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.5204; longitude = 73.8567 })
    }

    /** Waits for the fix, then plays the camera the screen opened with it: a JPEG written where the app asked, then OK. */
    private fun photoAndFix(scenario: ActivityScenario<MainActivity>) {
        // The camera intent is only looked for once the location caption shows.
        compose.waitForText("Location Captured")
        // `onActivity` runs on the main thread against the current activity instance, whose shadow
        // recorded the start.
        scenario.onActivity { shoot(it, cameraRequest(it)) }
        compose.waitForText("Photo Captured")
    }

    /**
     * `nextStartedActivityForResult` removes and returns the oldest recorded start, or null when
     * none is left. Calling `.intent` on that null throws and fails the test. The assertion fails
     * if the first start is not an image capture.
     */
    private fun cameraRequest(activity: Activity): Intent = shadowOf(activity).nextStartedActivityForResult.intent.also {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action)
    }

    private fun shoot(activity: Activity, request: Intent) {
        // The `Uri` the screen asked the camera to write to. The `!!` fails the test if the screen
        // sent no `EXTRA_OUTPUT`.
        val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use {
            // A blank 64×48 bitmap saved as a quality-90 JPEG. It only needs to be a readable
            // image file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The file is written before the result is delivered, so it already exists when the screen
        // reacts to `RESULT_OK`.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
    }

    /**
     * Blocks on the real Retrofit service and returns today's record. The `!!` fails the test if
     * the response has no data.
     */
    private fun todayOnServer() = runBlocking { RetrofitClient.service.getDashboard() }.data!!.today

    @Test fun punchInFromTheDashboardReachesTheServer() {
        val scenario = startApp()
        // Waits up to 10 s until a node with the text "PUNCH IN" is also enabled, so the click is
        // not made on a disabled button.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("PUNCH IN") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("PUNCH IN").performScrollTo().performClick()
        photoAndFix(scenario)
        // Picks the "Project" work type. Without a work type, confirming only shows an error, as
        // `punchInWithoutWorkTypeSendsNothing` shows.
        compose.onNodeWithText("Project").performScrollTo().performClick()
        compose.onNodeWithText("CONFIRM & PUNCH IN").performScrollTo().performClick()
        compose.waitForText("PUNCH OUT")
        compose.waitForText("12 MG Road, Pune")
        // The local prefs must hold "punched_in" under the same date key that `currentDate()`
        // gives.
        assertEquals("punched_in", ReminderPrefs(app).getTodayPunchStatus(currentDate()))
        assertTrue(app.cacheDir.listFiles()!!.any { it.name.endsWith(".jpg") }) // the compressed photo is kept
    }

    /**
     * Checks that a photo result reaching a screen rebuilt while the camera was open still counts.
     */
    @Test fun photoTakenWhileTheScreenIsRecreatedIsKept() {
        val scenario = startApp()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("PUNCH IN") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("PUNCH IN").performScrollTo().performClick()
        compose.waitForText("Location Captured")
        lateinit var request: Intent
        // The request is read from the first activity instance, before `recreate`, and kept in a
        // `lateinit var` because it is assigned inside the lambda.
        scenario.onActivity { request = cameraRequest(it) }
        // The phone turns while the camera is in front: the stopped screen is recreated, then gets the photo.
        scenario.moveToState(Lifecycle.State.CREATED).recreate()
        // The old request is delivered to the recreated activity while it is only CREATED.
        scenario.onActivity { shoot(it, request) }
        // Resuming lets the recreated screen update, so the caption can appear.
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Photo Captured")
    }

    @Test fun captureWithTheCameraDeniedAsksForItInsteadOfOpeningTheCamera() {
        // Revokes only the camera grant made in `phone()`; location stays granted.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val scenario = startApp(destination = "punch_in")
        compose.waitForText("PUNCH IN VERIFICATION")
        scenario.onActivity {
            // The shadow records the screen's last permission request.
            val asked = shadowOf(it).lastRequestedPermission
            // Results pair with `asked.requestedPermissions` by index: the first permission is
            // answered granted and the second denied. So the test expects that request to list two
            // permissions.
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        }
        compose.waitForText("Location Captured")
        compose.onNodeWithText("Capture Photo").performClick()
        scenario.onActivity {
            // `generateSequence` drains every recorded start until null, so an image-capture
            // intent at any position fails the assertion.
            val opened = generateSequence { shadowOf(it).nextStartedActivityForResult?.intent?.action }.toList()
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE in opened)
            // After the click, the latest permission request must list the camera permission and
            // nothing else.
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test fun punchInWithoutWorkTypeSendsNothing() {
        val scenario = startApp(destination = "punch_in")
        photoAndFix(scenario)
        compose.onNodeWithText("CONFIRM & PUNCH IN").performScrollTo().performClick()
        compose.waitForText("Please select a work type")
        // A null check-in time on the server shows that no punch-in reached it.
        assertEquals(null, todayOnServer().checkInTime)
    }

    /**
     * The app is opened straight at punch out with no punch-in on record today.
     */
    @Test fun punchOutBeforePunchInShowsTheServersRefusal() {
        val scenario = startApp(destination = "punch_out")
        photoAndFix(scenario)
        compose.onNodeWithText("CONFIRM & PUNCH OUT").performScrollTo().performClick()
        // This is the message carried by the backend's refusal, shown as is.
        compose.waitForText("You have not punched in today")
        // After the refusal the verification screen is still shown.
        compose.onNodeWithText("PUNCH OUT VERIFICATION").assertExists()
    }
}
