/*
 * Launches MainActivity through startApp under Robolectric and checks which screen Compose shows
 * first. With an empty store it shows login, with a stored token it shows the dashboard, and with
 * a destination extra it shows punch verification.
 */
package com.veltevia.staffapp

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 makes this rule wrap the Compose rule, so the main looper is drained after the
     * Compose rule has ended.
     */
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun startsOnLoginWithAnEmptyStoreAndAsksToNotify() {
        startApp(staffId = null, notificationsAllowed = false).onActivity {
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        compose.waitForText("Staff ID")
    }

    @Test
    fun startsOnTheDashboardWithAStoredToken() {
        startApp()
        compose.waitForText("Asha Verma")
    }

    @Test
    fun punchRequestOpensPunchVerificationOnceLoggedIn() {
        startApp(destination = "punch_in")
        compose.waitForText("Capture Photo")
    }
}
