/*
 * Checks the notifications screen and the punch-in reminder against the backend and Robolectric's
 * shadow notification and alarm services. networkIdle waits for OkHttp to have no calls left and
 * for the main thread to settle, so every check sees finished loads. The first test compares the
 * tray with the server's unread list and reopens the screen to see that nothing is posted twice.
 * The second turns the reminder off and on, sets a new time, and checks the booked alarm. It then
 * rings that alarm through ReminderReceiver, before and after a punch-in is recorded.
 */
package com.veltevia.staffapp.ui.screens.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.veltevia.staffapp.DrainMainLooper
import com.veltevia.staffapp.MainActivity
import com.veltevia.staffapp.app
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.ReminderPrefs
import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.ui.screens.punchin.currentDate
import com.veltevia.staffapp.utils.ReminderReceiver
import com.veltevia.staffapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NotificationScreenTest {
    @get:Rule(order = 0) val drain = DrainMainLooper()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * A getter, so each read takes the shadow afresh and sees the tray as it is at that moment.
     */
    private val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Waits until no HTTP call is in flight and the main thread has taken its answers. */
    private fun networkIdle() {
        val dispatcher = RetrofitClient.httpClient.dispatcher
        // runningCallsCount counts both sync and async calls in flight, and queuedCallsCount
        // counts the ones waiting; both must reach zero within ten seconds.
        compose.waitUntil(10_000) { dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0 }
        // waitForIdle then lets the main thread apply the answers those calls delivered.
        compose.waitForIdle()
    }

    private fun openNotifications() {
        compose.waitForText("Asha Verma")
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.waitForText("Reminders")
        networkIdle()
    }

    @Test fun notificationsAreListedAndPostedToTheTrayOnce() {
        startApp()
        // The server's list is read before the screen opens, so the expected tray contents are
        // known in advance.
        val data = runBlocking { RetrofitClient.service.getNotifications() }.data!!
        val unread = data.notifications.filter { !it.isRead }
        assertTrue(unread.isNotEmpty())
        openNotifications()
        compose.onNodeWithText("${data.unreadCount} unread").assertExists()
        // Each item is scrolled to, which fails if any server notification is missing from the
        // list.
        data.notifications.forEach { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it.title)) }
        // Only the unread items must reach the tray. Titles are compared as sets, so order is
        // ignored and duplicates count once.
        assertEquals(unread.map { it.title }.toSet(), tray.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.toSet())
        // Every posted notification uses the updates channel.
        assertEquals(setOf("updates"), tray.allNotifications.map { it.channelId }.toSet())

        compose.onNodeWithContentDescription("Back").performClick()
        openNotifications()
        // Opening the screen a second time must add nothing to the tray.
        assertEquals(unread.size, tray.allNotifications.size)
    }

    @Test fun punchInReminderRingsUntilThePunchIn() {
        startApp()
        val seeded = runBlocking { RetrofitClient.service.getReminders() }.data!!.punch_in
        openNotifications()
        compose.onNodeWithText("Reminders").performClick()
        networkIdle()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Alarms are told apart by the type extra on the intent saved in each PendingIntent.
        fun punchInAlarms() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("type") == "punch_in" }
        // The seeded reminder is on: switching it off cancels its alarm, switching it on books it again.
        assertTrue(seeded.enabled)
        assertEquals(1, punchInAlarms().size)
        // The first tap turns the reminder off, which must cancel its alarm.
        compose.onNodeWithText("Punch In Reminder").performClick()
        networkIdle()
        assertEquals(0, punchInAlarms().size)
        compose.onNodeWithText("Punch In Reminder").performClick()
        networkIdle()
        // The screen shows HH:mm, so the first five characters of the server's HH:mm:ss time find
        // it; the first match is tapped.
        compose.onAllNodesWithText(seeded.time.take(5))[0].performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForText("07:30")
        networkIdle()

        val punchIn = runBlocking { RetrofitClient.service.getReminders() }.data!!.punch_in
        assertTrue(punchIn.enabled)
        // The server stores the time with seconds added.
        assertEquals("07:30:00", punchIn.time)
        val alarm = punchInAlarms().single()
        // The trigger instant is read back in the default time zone to check the booked hour and
        // minute.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(7 to 30, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))

        // The phone rings the alarm: a reminder on "reminders" that opens punch verification.
        val ring = shadowOf(alarm.operation).savedIntent
        // The receiver is called directly with the alarm's own intent, in place of the system
        // firing it.
        ReminderReceiver().onReceive(app, ring)
        val reminder = tray.allNotifications.single { it.channelId == "reminders" }
        // The reminder's tap intent carries punch_in as its destination extra.
        assertEquals("punch_in", shadowOf(reminder.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_DESTINATION))

        // After a punch in, as PunchInViewModel records it, the alarm posts nothing.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        ReminderPrefs(app).setTodayPunchStatus(currentDate(), "punched_in")
        ReminderReceiver().onReceive(app, ring)
        assertEquals(0, tray.allNotifications.size)
    }
}
