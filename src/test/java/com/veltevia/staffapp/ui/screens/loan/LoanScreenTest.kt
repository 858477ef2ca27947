/*
 * Exercises the loans screen: requesting a loan and an advance, a server-side limit, and switching
 * months while an answer is late. openLoans signs in and taps the Loans tab. The sheet helper and
 * waitForExact both search the unmerged tree so they can find text inside merged buttons and
 * cards. After each submission the tests read the server's lists with the current month and year.
 * They then assert on the stored amounts, the tenure and the reason.
 */
package com.veltevia.staffapp.ui.screens.loan

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.SlowNetwork
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.ui.components.formatINR
import com.veltevia.staffapp.waitForText
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoanScreenTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Calendar.MONTH counts from zero, so one is added to get the 1 to 12 month the API takes;
     * March gives 2 + 1 = 3.
     */
    private val month = Calendar.getInstance().get(Calendar.MONTH) + 1
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    /** Signs in and opens the loan screen from the dashboard's bottom bar. */
    private fun openLoans() {
        startApp()
        // Needing both the text and a click action picks the tab over any other plain Loans label;
        // onFirst takes the first if several still match.
        val loansTab = hasText("Loans") and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(loansTab).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(loansTab).onFirst().performClick()
        // Outstanding is waited for as the sign that the loans screen has loaded.
        compose.waitForText("Outstanding")
    }

    /** The button's label is cleared from its merged semantics, so the label's own node is tapped. */
    private fun openSheet(label: String) = compose.onNodeWithText(label, useUnmergedTree = true).performClick()

    /**
     * Fails the test after ten seconds if no node in the unmerged tree holds the text.
     */
    private fun waitForExact(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun loanRequestReachesServerShowsAsPendingAndItsCardOpensItsHistory() {
        openLoans()
        openSheet("Request Loan")
        compose.onNodeWithText("Loan Amount (₹)").performTextInput("12000")
        compose.onNodeWithText("Tenure (months)").performTextInput("6")
        // No interest: the EMI is the amount over the tenure.
        waitForExact(formatINR(2000.0))
        compose.onNodeWithText("Submit Loan Request").performScrollTo().performClick()

        // The count in the heading shows the request joined the pending list. The server is then
        // asked directly, and single fails unless exactly one loan is pending.
        compose.waitForText("Pending Loan Requests (1)")
        val loan = runBlocking { RetrofitClient.service.getLoans(month, year).data!!.pendingLoans!!.single() }
        assertEquals(12000.0, loan.amount, 0.0)
        assertEquals(6, loan.tenureMonths)
        // No purpose was typed in the form, yet the server must have recorded Personal.
        assertEquals("Personal", loan.purpose)

        // The pending card is found by its purpose; opening it must show a history with a Loan
        // Request entry.
        compose.onNode(hasText("Personal") and hasClickAction()).performScrollTo().performClick()
        waitForExact("History")
        waitForExact("Loan Request")
    }

    @Test
    fun aLateAnswerForAMonthAlreadyLeftKeepsTheNewerMonthsHistory() {
        openLoans()
        // The previous month as 1 to 12. In January, add(-1) rolls back to December of the year
        // before, giving 11 + 1 = 12.
        val left = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.get(Calendar.MONTH) + 1
        // The predicate matches only loan-list calls, by path ending in /loans and by a month
        // query equal to the previous month.
        val network = SlowNetwork { it.encodedPath.endsWith("/loans") && it.queryParameter("month") == "$left" }
        // Two taps step back two months, passing through the matched month. Its answer is
        // therefore the late one, and the screen ends up two months back.
        compose.onNodeWithContentDescription("Previous month").performClick()
        compose.onNodeWithContentDescription("Previous month").performClick()
        compose.onNode(hasText("Medical") and hasClickAction()).performScrollTo().performClick()
        // Two months back, two of the medical loan's EMIs had been deducted; a month back, three.
        fun repayments() = compose.onAllNodes(hasText("Repayment"), useUnmergedTree = true).fetchSemanticsNodes().size
        compose.waitUntil(10_000) { repayments() == 2 }
        // Once the held answer for the month already left is let through, the count must still be
        // 2, not the 3 that month would show.
        network.release(compose, 4)
        assertEquals(2, repayments())
    }

    @Test
    fun loanOverTheLimitShowsTheServersRefusal() {
        openLoans()
        openSheet("Request Loan")
        compose.onNodeWithText("Loan Amount (₹)").performTextInput("75000")
        compose.onNodeWithText("Tenure (months)").performTextInput("6")
        compose.onNodeWithText("Submit Loan Request").performScrollTo().performClick()
        // 75000 is above the ceiling in the message, and only the server's text is checked, so the
        // limit under test is the server's.
        compose.waitForText("Loan amount must be between Rs 1,000 and Rs 50,000")
    }

    @Test
    fun advanceNeedsAReasonAndTheRequestJoinsTheHistory() {
        openLoans()
        compose.onNodeWithText("Advances").performClick()
        compose.waitForText("Advance History")
        openSheet("Request Advance")
        compose.onNodeWithText("Advance Amount (₹)").performTextInput("3000")
        // A reason of only spaces must leave submit disabled, so a blank reason counts as none.
        compose.onNodeWithText("Reason").performTextInput("   ")
        compose.onNodeWithText("Submit Advance Request").performScrollTo().assertIsNotEnabled()
        // The words are typed after the spaces already in the field; the lookup below expects the
        // stored reason without them.
        compose.onNodeWithText("Reason").performTextInput("Bike repair")
        compose.onNodeWithText("Submit Advance Request").performScrollTo().assertIsEnabled().performClick()

        waitForExact("Bike repair")
        // single with a predicate fails if no advance, or more than one, has this reason.
        val advance = runBlocking { RetrofitClient.service.getAdvances(month, year).data!!.history.single { it.reason == "Bike repair" } }
        assertEquals(3000.0, advance.amount, 0.0)
    }
}
