package com.veltevia.staffapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun startsOnLoginWithAnEmptyStore() {
        startApp(staffId = null)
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
