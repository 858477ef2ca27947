/*
 * Checks sign-in from the login form: a good password, a wrong one, and an empty one. signIn
 * starts the app with no staff ID, waits for the form, and types only the non-empty values. It
 * then taps Sign In. After each case the tests read tokenManager's flows to see whether a session
 * was stored.
 */
package com.veltevia.staffapp.ui.screens.login

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.tokenManager
import com.veltevia.staffapp.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun signIn(staffId: String, password: String) {
        // Passing a null staff ID starts the app without signing in, so the login form is expected
        // next.
        startApp(staffId = null)
        compose.waitForText("Staff ID")
        // Empty values are not typed at all, leaving the field as the form first shows it.
        if (staffId.isNotEmpty()) compose.onNodeWithText("Staff ID").performTextInput(staffId)
        if (password.isNotEmpty()) compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign In").performClick()
    }

    @Test
    fun signingInReachesTheDashboardAndStoresTheSession() {
        signIn("EMP001", "pass123")
        compose.waitForText("PUNCH IN")
        compose.waitForText("Asha Verma")
        runBlocking {
            // isNullOrEmpty fails the check for both an absent token and an empty-string one, for
            // the access token and for the refresh token.
            assertEquals(false, tokenManager.token.first().isNullOrEmpty())
            assertEquals(false, tokenManager.refreshToken.first().isNullOrEmpty())
            // The designation stored with the session must match the seeded account's.
            assertEquals("Field Executive", tokenManager.staffDesignation.first())
        }
    }

    @Test
    fun aWrongPasswordStaysOnLoginWithTheServersMessage() {
        signIn("EMP001", "wrong")
        compose.waitForText("Invalid staff ID or password")
        // Sign In still showing means the app stayed on the login screen.
        compose.onNodeWithText("Sign In").assertIsDisplayed()
        // A refused sign-in must store no token.
        assertNull(runBlocking { tokenManager.token.first() })
    }

    @Test
    fun anEmptyPasswordIsCaughtBeforeAnyCall() {
        signIn("EMP001", "")
        // The message must show without any wait, since the check needs no server call.
        compose.onNodeWithText("Please enter your staff ID and password").assertIsDisplayed()
        // No call was started: the button still reads Sign In rather than the spinner.
        compose.onNodeWithText("Sign In").assertIsEnabled()
        assertNull(runBlocking { tokenManager.token.first() })
    }
}
