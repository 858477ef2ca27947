/*
 * Tests the payroll screen's payslip, expense claims and a claim rule for driving distance.
 * openPayroll keeps the activity so the Robolectric shadow can catch the activities it starts.
 * pickFile answers a document picker with a file written to the cache directory. period is picked
 * from today's day of the month and is sent with the direct server calls the tests compare
 * against. Claims are read back from the server to check the stored amount, receipt flag and
 * number.
 */
package com.veltevia.staffapp.ui.screens.payroll

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.MainActivity
import com.veltevia.staffapp.app
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.ui.components.formatINR
import com.veltevia.staffapp.waitForText
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PayrollScreenTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Set in openPayroll and read by pickFile and the payslip test; reading it before openPayroll
     * throws.
     */
    private lateinit var activity: MainActivity
    /**
     * Days 1 to 15 give period 1 and later days give 2; the 20th, for example, gives 2.
     */
    private val period = if (LocalDate.now().dayOfMonth <= 15) 1 else 2

    private fun openPayroll() {
        startApp().onActivity { activity = it }
        compose.waitForText("PUNCH")
        compose.onAllNodesWithText("Payroll").onFirst().performClick()
        // 1st Half appearing shows the payroll screen has loaded.
        compose.waitForText("1st Half")
    }

    /** Opens the claim sheet, picks today as the expense date and chooses [category]. */
    private fun openClaimForm(category: String) {
        // The claims section is reached through the tab carrying this label before New Claim is
        // tapped.
        compose.onNodeWithText("ПРЕМИИ").performClick()
        compose.onNodeWithContentDescription("New Claim").performClick()
        compose.onNodeWithText("Expense Date").performClick()
        // Idling the main looper lets the date dialog show, so getLatestDialog returns it;
        // confirming keeps its initial date.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.onNodeWithText("Select Category").performClick()
        compose.onNodeWithText(category).performScrollTo().performClick()
    }

    /** Plays the document picker that [button] opens, answering with a file of [name]. */
    private fun pickFile(button: String, name: String) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        // The same bytes, starting with the PDF header, are written whatever the name, .jpg names
        // included.
        val file = File(app.cacheDir, name).apply { writeBytes("%PDF-1.4 receipt".toByteArray()) }
        // nextStartedActivityForResult takes the picker the tap launched; receiveResult answers it
        // with the file's URI as a chosen result.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun payslipOfAWorkedMonthShowsItsNetPayAndOpensAsPdf() {
        openPayroll()
        compose.onNodeWithContentDescription("Previous month").performClick()
        compose.onNodeWithText("ШТРАФЫ").performClick()
        // YearMonth handles the year change, so in January the previous month is December of the
        // year before.
        val month = YearMonth.now().minusMonths(1)
        val payroll = runBlocking { RetrofitClient.service.getPayroll(month.monthValue, month.year, period).data!! }
        // A positive gross shows the month was worked, so the net pay shown is a real figure.
        assertTrue(payroll.earnings.gross > 0)
        compose.waitForText(formatINR(payroll.netPay))

        compose.onNodeWithText("Download Payslip").performClick()
        // Polls up to ten seconds for the app to start the viewer once the payslip is ready.
        compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        // The viewer must be granted read access to the file's URI.
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file named by the URI's last segment is read from the cache directory and must start
        // with the PDF header.
        assertEquals("%PDF", File(app.cacheDir, viewer.data!!.lastPathSegment!!).readText().take(4))
    }

    @Test
    fun claimWithReceiptReachesServerAndIsListed() {
        openPayroll()
        openClaimForm("Other")
        compose.onNodeWithText("Amount (Rs)").performTextInput("250")
        compose.onNodeWithText("Description").performTextInput("Taxi to client")
        pickFile("Attach Receipt", "taxi.pdf")
        compose.onNodeWithText("Submit Claim").performScrollTo().assertIsEnabled().performClick()
        compose.waitForText("Taxi to client")
        val now = YearMonth.now()
        // single fails unless exactly one claim for this half has the typed description.
        val claim = runBlocking { RetrofitClient.service.getReimbursements(now.monthValue, now.year, period).data!! }
            .claims.single { it.description == "Taxi to client" }
        assertTrue(claim.hasReceipt)
        assertEquals(250.0, claim.amount, 0.0)
        // The claim number the server gave must appear in the list.
        compose.waitForText(claim.claimNumber)
    }

    @Test
    fun serviceDriveOver500KmNeedsTheEndPhotoBeforeSubmit() {
        openPayroll()
        openClaimForm("Driving Allowance (Service)")
        compose.onNodeWithText("Start KM Reading").performTextInput("100")
        // 701 minus 100 is 601 km, above the 500 km in the test's name.
        compose.onNodeWithText("End KM Reading").performTextInput("701")
        compose.onNodeWithText("Description").performTextInput("Site visit")
        pickFile("Start KM Photo", "start.jpg")
        // With only the start photo attached, submit must stay disabled.
        compose.onNodeWithText("Submit Claim").performScrollTo().assertIsNotEnabled()

        pickFile("End KM Photo", "end.jpg")
        // Adding the end photo is all it takes to enable submit.
        compose.onNodeWithText("Submit Claim").performScrollTo().assertIsEnabled()
    }
}
