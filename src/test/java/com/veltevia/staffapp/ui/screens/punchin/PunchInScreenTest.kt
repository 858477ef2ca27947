package com.veltevia.staffapp.ui.screens.punchin

import android.Manifest
import android.app.Activity
import android.content.Intent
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
import androidx.test.core.app.ActivityScenario
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.MainActivity
import com.veltevia.staffapp.app
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.ReminderPrefs
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PunchInScreenTest.MgRoadGeocoder::class])
class PunchInScreenTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /** The phone's geocoder: every fix lies on MG Road, Pune. */
    @Implements(Geocoder::class)
    class MgRoadGeocoder {
        @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            listOf(Address(Locale.US).apply { locality = "Pune"; setAddressLine(0, "12 MG Road, Pune") })
    }

    @Before fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.5204; longitude = 73.8567 })
    }

    /** Waits for the fix, then plays the camera the screen opened with it: a JPEG written where the app asked, then OK. */
    private fun photoAndFix(scenario: ActivityScenario<MainActivity>) {
        compose.waitForText("Location Captured")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
            val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            app.contentResolver.openOutputStream(output)!!.use {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
        }
        compose.waitForText("Photo Captured")
    }

    private fun todayOnServer() = runBlocking { RetrofitClient.service.getDashboard() }.data!!.today

    @Test fun punchInFromTheDashboardReachesTheServer() {
        val scenario = startApp()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("PUNCH IN") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("PUNCH IN").performScrollTo().performClick()
        photoAndFix(scenario)
        compose.onNodeWithText("Project").performScrollTo().performClick()
        compose.onNodeWithText("CONFIRM & PUNCH IN").performScrollTo().performClick()
        compose.waitForText("PUNCH OUT")
        compose.waitForText("12 MG Road, Pune")
        assertEquals("punched_in", ReminderPrefs(app).getTodayPunchStatus(currentDate()))
        assertTrue(app.cacheDir.listFiles()!!.any { it.name.endsWith(".jpg") }) // the compressed photo is kept
    }

    @Test fun punchInWithoutWorkTypeSendsNothing() {
        val scenario = startApp(destination = "punch_in")
        photoAndFix(scenario)
        compose.onNodeWithText("CONFIRM & PUNCH IN").performScrollTo().performClick()
        compose.waitForText("Please select a work type")
        assertEquals(null, todayOnServer().checkInTime)
    }

    @Test fun punchOutBeforePunchInShowsTheServersRefusal() {
        val scenario = startApp(destination = "punch_out")
        photoAndFix(scenario)
        compose.onNodeWithText("CONFIRM & PUNCH OUT").performScrollTo().performClick()
        compose.waitForText("You have not punched in today")
        compose.onNodeWithText("PUNCH OUT VERIFICATION").assertExists()
    }
}
