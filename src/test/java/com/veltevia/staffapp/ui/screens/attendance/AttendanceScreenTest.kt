/*
 * Exercises the attendance screen end to end. Each test signs in with startApp, can punch in
 * directly through the service, reaches attendance from the dashboard, and then acts through
 * Compose nodes against the stub backend. The helpers build the month header text and drive the
 * platform DatePickerDialog, idling the main looper around it because the dialog is shown and
 * dismissed through queued tasks. The tests cover month paging, a late answer for a month already
 * left, leave overlap checks and a repeated overtime request.
 */
package com.veltevia.staffapp.ui.screens.attendance

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.SlowNetwork
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.waitForText
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AttendanceScreenTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /** Signs in, punches in over HTTP when asked, and opens attendance from the dashboard. */
    private fun openAttendance(punchIn: Boolean = false) {
        startApp()
        if (punchIn) runBlocking {
            // Builds plain-text request bodies for the multipart form fields.
            val text = { s: String -> s.toRequestBody("text/plain".toMediaType()) }
            val photo = MultipartBody.Part.createFormData("photo", "p.jpg", ByteArray(16).toRequestBody("image/jpeg".toMediaType()))
            RetrofitClient.service.punchIn(photo, text("12.97"), text("77.59"), text("North Gate"), text("local"))
        }
        compose.waitForText("PUNCH")
        // onFirst takes the first match when more than one node shows Attendance.
        compose.onAllNodesWithText("Attendance").onFirst().performClick()
        compose.waitForText("Records")
    }

    /** The month header's text for [monthsBack] months before this one, such as "October 2026". */
    private fun monthLabel(monthsBack: Int): String {
        val c = Calendar.getInstance().apply { add(Calendar.MONTH, -monthsBack) }
        // Calendar.MONTH is 0-based and indexes DateFormatSymbols.months directly, so MONTH 9
        // gives October, followed by the year.
        return "${DateFormatSymbols(Locale.US).months[c.get(Calendar.MONTH)]} ${c.get(Calendar.YEAR)}"
    }

    /** Opens the date picker through [field] and picks [cal]'s date in it. */
    private fun pickDate(field: String, cal: Calendar) {
        compose.onNodeWithText(field).performClick()
        // Idling runs the click's queued work, so the dialog exists before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the date-set callback on the main looper so the form sees the picked date.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun monthViewShowsTheRecordedDayAndTurnsMonths() {
        openAttendance(punchIn = true)
        compose.waitForText("North Gate")
        compose.onNodeWithContentDescription("Previous month").performClick()
        compose.waitForText(monthLabel(1))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("North Gate", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aLateAnswerForAMonthAlreadyLeftKeepsTheNewerMonthShown() {
        openAttendance()
        // Calendar months are 0-based while the month query parameter is 1-based, so +1 is needed.
        // For example, in March the previous month is MONTH 1 (February), which gives 2.
        val left = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.get(Calendar.MONTH) + 1
        // Only the request for the month left behind is held; the request for two months back is
        // answered at once.
        val network = SlowNetwork { it.encodedPath.endsWith("/attendance") && it.queryParameter("month") == "$left" }
        compose.onNodeWithContentDescription("Previous month").performClick()
        compose.onNodeWithContentDescription("Previous month").performClick()
        compose.waitForText(monthLabel(2))
        // Waits until the held answer and the other answers have reached the app, so the stale
        // month's answer has been applied before the assertions run.
        network.release(compose, 4)
        compose.onNodeWithText(monthLabel(2)).assertExists()
        compose.onAllNodesWithText(monthLabel(1)).assertCountEquals(0)
    }

    @Test
    fun fullDayLeaveReachesServerAndAnOverlappingRangeCannotBeSent() {
        openAttendance()
        compose.onNodeWithText("Leaves").performClick()
        compose.onNodeWithText("Request Leave").performClick()
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 10) }
        pickDate("Start Date", day)
        compose.onNodeWithText("Submit Request").performScrollTo().performClick()

        // %tF formats the date as ISO yyyy-MM-dd, the form the stored leave's startDate is
        // compared against.
        val date = String.format(Locale.ROOT, "%tF", day)
        fun sent() = runBlocking { RetrofitClient.service.getLeaves().data!!.history.find { it.startDate == date } }
        // Polls the service directly, because the screen submits asynchronously.
        compose.waitUntil(10_000) { sent() != null }
        assertEquals(date, sent()!!.endDate)
        assertEquals(false, sent()!!.isHalfDay)
        compose.waitForText(sent()!!.startDateFormatted)

        // The form keeps its dates; a range starting the day before still meets the new leave.
        compose.onNodeWithText("Request Leave").performClick()
        pickDate("Start Date", (day.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) })
        compose.waitForText("You already have a")
        compose.onNodeWithText("Submit Request").performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun overtimeRequestShowsItsMessageReloadsRecordsAndASecondIsRefused() {
        openAttendance(punchIn = true)
        compose.onNodeWithText("OT").performClick()
        compose.onNodeWithText("Start Time").performTextInput("18:00")
        compose.onNodeWithText("End Time").performTextInput("20:30")
        compose.onNodeWithText("Submit OT Request").performClick()
        compose.waitForText("OT request submitted")
        // OT 06:00 PM appearing shows that the records were reloaded after the request, with the
        // 18:00 start shown in 12-hour form.
        compose.waitForText("OT 06:00 PM")
        // Submitting the same form again is refused by the backend, because a request for today
        // that is not rejected already exists.
        compose.onNodeWithText("Submit OT Request").performClick()
        compose.waitForText("An OT request for today already exists")
    }
}
