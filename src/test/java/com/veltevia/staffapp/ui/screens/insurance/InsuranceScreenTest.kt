/*
 * Checks the insurance list against what the backend returns for two seeded staff accounts.
 * openInsurance signs in with the given credentials, waits for the Insurance entry and taps it.
 * One test compares the list with a direct getInsurance call; the other expects the empty-list
 * text.
 */
package com.veltevia.staffapp.ui.screens.insurance

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InsuranceScreenTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun openInsurance(staffId: String, password: String) {
        startApp(staffId, password)
        // fetchSemanticsNodes on a collection with no match returns an empty list rather than
        // failing, so it can be polled for up to ten seconds until the entry appears.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Insurance").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Insurance").performClick()
    }

    @Test
    fun listsTheStaffMembersPoliciesFromTheServer() {
        openInsurance("EMP001", "pass123")
        // The same client, holding the signed-in session, is asked directly, so the test follows
        // the server's data rather than fixed strings.
        val policies = runBlocking { RetrofitClient.service.getInsurance().data!! }
        assertEquals(2, policies.size)
        compose.waitForText(policies[0].policyName)
        policies.forEach {
            // Scrolling the list to each policy's number brings that item into composition before
            // its name and provider are looked for.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Policy No: ${it.policyNumber}"))
            compose.waitForText(it.policyName)
            compose.waitForText(it.providerName)
        }
    }

    @Test
    fun staffMemberWithoutPoliciesSeesTheEmptyText() {
        // This second seeded account is expected to hold no policies.
        openInsurance("EMP002", "pass456")
        compose.waitForText("No insurance policies found")
    }
}
