/*
 * Backs the notifications screen by fetching the notification list and the punch-in and punch-out
 * reminder settings from the server, exposing both through one NotificationUiState flow, and
 * posting tray notifications for unread items not seen before. Reminder edits go the other way:
 * they are applied to the state, written to ReminderPrefs and rescheduled through ReminderManager
 * before being sent to the server. load and refresh share an id watermark stored under
 * "last_notified_id" in the "notification_prefs" SharedPreferences, so later fetches skip ids at
 * or below the highest one already posted. Selecting tab index 1 reloads reminders, and when tab 0
 * is selected after a fetch the server is asked to mark notifications read.
 */
package com.veltevia.staffapp.ui.screens.notifications

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevia.staffapp.MainActivity
import com.veltevia.staffapp.data.api.MarkNotificationsReadRequest
import com.veltevia.staffapp.data.api.ReminderInfo
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.api.UpdateReminderRequest
import com.veltevia.staffapp.data.local.ReminderPrefs
import com.veltevia.staffapp.ui.components.FlashAlertState
import com.veltevia.staffapp.utils.ReminderManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Application context, used for prefs, the tray and reminder scheduling during loads.
     */
    private val context = application.applicationContext
    
    /**
     * Builds a high-priority, auto-cancelling notification that reopens MainActivity in a fresh
     * task and posts it under the given id, so a later call with the same id replaces that tray
     * entry instead of adding another.
     */
    private fun showSystemNotification(id: Int, title: String?, message: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The notification id doubles as the request code, giving each notification its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes one already registered with that code, and
        // Android 12 and later require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Posted on the channel id "updates"; DEFAULT_ALL adds the default sound, vibration and
        // lights.
        val builder = NotificationCompat.Builder(context, "updates")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, builder.build())
    }

    /**
     * Every method changes this through update, so coroutines running at the same time each apply
     * their copy to the latest value.
     */
    private val _state = MutableStateFlow(NotificationUiState())
    val state: StateFlow<NotificationUiState> = _state.asStateFlow()

    /**
     * Only index 1 triggers a fetch; choosing index 0 marks nothing read by itself, which happens
     * only after load or refresh.
     */
    fun selectTab(index: Int) {
        _state.update { it.copy(selectedTab = index) }
        if (index == 1) loadReminders()
    }

    /**
     * Starts its own coroutine and returns at once, so load and refresh do not wait for reminders
     * before fetching notifications.
     */
    private fun loadReminders() {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.service.getReminders()
                // An unsuccessful or empty response leaves state, prefs and alarms as they were.
                if (response.success && response.data != null) {
                    val data = response.data
                    _state.update {
                        // The server sends times with seconds and the UI keeps the first five
                        // characters, so "08:30:00" becomes "08:30"; a shorter string throws here
                        // and the catch below drops it before anything is stored.
                        it.copy(
                            punchInEnabled = data.punch_in.enabled,
                            punchInTime = data.punch_in.time.substring(0, 5), // "HH:mm"
                            punchOutEnabled = data.punch_out.enabled,
                            punchOutTime = data.punch_out.time.substring(0, 5)
                        )
                    }
                    
                    // Keep shared prefs in sync and reschedule
                    val prefs = ReminderPrefs(context)
                    // Prefs get the full server string with seconds, the same form updateReminder
                    // writes, and alarms are rescheduled only after all four values are stored.
                    prefs.setPunchInEnabled(data.punch_in.enabled)
                    prefs.setPunchInTime(data.punch_in.time)
                    prefs.setPunchOutEnabled(data.punch_out.enabled)
                    prefs.setPunchOutTime(data.punch_out.time)
                    ReminderManager(context).scheduleReminders()
                }
            } catch (e: Exception) {
                // Failures are ignored; current reminder settings stay unchanged
            }
        }
    }

    /**
     * Applies one change optimistically: state, prefs and alarms are updated synchronously and
     * only the server call runs in a coroutine. A null enabled or time keeps the current value;
     * isPunchIn=false with time "18:15" changes only punchOutTime. The passed context, not the
     * stored one, is used here.
     */
    fun updateReminder(context: Context, isPunchIn: Boolean, enabled: Boolean? = null, time: String? = null) {
        val currentState = _state.value
        
        // Each value comes from the arguments only when it belongs to the side chosen by
        // isPunchIn, otherwise from the state read above.
        val newPunchInEnabled = if (isPunchIn && enabled != null) enabled else currentState.punchInEnabled
        val newPunchInTime = if (isPunchIn && time != null) time else currentState.punchInTime
        val newPunchOutEnabled = if (!isPunchIn && enabled != null) enabled else currentState.punchOutEnabled
        val newPunchOutTime = if (!isPunchIn && time != null) time else currentState.punchOutTime

        _state.update {
            it.copy(
                punchInEnabled = newPunchInEnabled,
                punchInTime = newPunchInTime,
                punchOutEnabled = newPunchOutEnabled,
                punchOutTime = newPunchOutTime,
                isUpdatingReminder = true
            )
        }

        // Update local prefs
        val prefs = ReminderPrefs(context)
        prefs.setPunchInEnabled(newPunchInEnabled)
        // State holds "HH:mm", so ":00" is appended for prefs and the server; "07:45" is stored as
        // "07:45:00".
        prefs.setPunchInTime("$newPunchInTime:00")
        prefs.setPunchOutEnabled(newPunchOutEnabled)
        prefs.setPunchOutTime("$newPunchOutTime:00")
        
        // Reschedule local alarms
        ReminderManager(context).scheduleReminders()

        // Sync to server
        viewModelScope.launch {
            try {
                // The request always carries both reminders, so the server receives the full
                // current pair, not just the edited field.
                RetrofitClient.service.updateReminders(
                    UpdateReminderRequest(
                        punch_in = ReminderInfo(
                            enabled = newPunchInEnabled,
                            time = "$newPunchInTime:00"
                        ),
                        punch_out = ReminderInfo(
                            enabled = newPunchOutEnabled,
                            time = "$newPunchOutTime:00"
                        )
                    )
                )
                _state.update { it.copy(isUpdatingReminder = false) }
            } catch (e: Exception) {
                // State, prefs and alarms are not rolled back here; only the busy flag is cleared
                // and an alert is raised for clearFlash to dismiss.
                _state.update { it.copy(isUpdatingReminder = false, errorAlert = FlashAlertState("Failed to sync settings with server")) }
            }
        }
    }

    fun clearFlash() {
        _state.update { it.copy(errorAlert = null) }
    }

    /**
     * Initial fetch behind the isLoading flag; unlike refresh, failures surface as a flash alert.
     */
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            loadReminders()
            try {
                val response = RetrofitClient.service.getNotifications()
                // data is replaced even when success is false, so the list can become null.
                _state.update {
                    it.copy(
                        isLoading = false,
                        data = response.data
                    )
                }
                
                // Check for new notifications to show in system tray
                if (response.success && response.data != null) {
                    val sharedPrefs = context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
                    // Defaults to -1 when nothing has been posted yet, so any unread id of 0 or
                    // more qualifies.
                    val lastNotifiedId = sharedPrefs.getInt("last_notified_id", -1)
                    
                    // With a watermark of 5, unread ids 4, 7 and 9 and read id 8, only 7 and 9 are
                    // posted and the watermark becomes 9.
                    val newNotifications = response.data.notifications.filter { 
                        !it.isRead && it.id > lastNotifiedId 
                    }
                    
                    // The watermark moves only when something was posted, and only to the largest
                    // posted id, so read items above it never advance it.
                    if (newNotifications.isNotEmpty()) {
                        // Show system notifications
                        newNotifications.forEach { notification ->
                            showSystemNotification(
                                id = notification.id,
                                title = notification.title,
                                message = notification.message ?: ""
                            )
                        }
                        
                        // Update last ID
                        sharedPrefs.edit().putInt("last_notified_id", newNotifications.maxOf { it.id }).apply()
                    }
                }
                
                // Auto-mark as read if the first tab is selected
                if (state.value.selectedTab == 0) {
                    // The tab is checked after the fetch, so a switch during the request decides
                    // it; the response is ignored, and an exception lands in the catch below like
                    // a fetch failure.
                    RetrofitClient.service.markNotificationsRead(
                        MarkNotificationsReadRequest(true)
                    )
                }
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception has no message.
                _state.update { it.copy(isLoading = false, errorAlert = FlashAlertState(e.message ?: "Unable to load notifications")) }
            }
        }
    }

    /**
     * Same flow as load, but drives isRefreshing instead of isLoading.
     */
    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            loadReminders()
            try {
                val response = RetrofitClient.service.getNotifications()
                _state.update {
                    it.copy(
                        isRefreshing = false,
                        data = response.data
                    )
                }

                // Check for new notifications to show in system tray during refresh
                if (response.success && response.data != null) {
                    // Shares the watermark with load, so an id posted by either one is skipped by
                    // the other.
                    val sharedPrefs = context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
                    val lastNotifiedId = sharedPrefs.getInt("last_notified_id", -1)
                    
                    val newNotifications = response.data.notifications.filter { 
                        !it.isRead && it.id > lastNotifiedId 
                    }
                    
                    if (newNotifications.isNotEmpty()) {
                        newNotifications.forEach { notification ->
                            showSystemNotification(
                                id = notification.id,
                                title = notification.title,
                                message = notification.message ?: ""
                            )
                        }
                        sharedPrefs.edit().putInt("last_notified_id", newNotifications.maxOf { it.id }).apply()
                    }
                }

                // Auto-mark as read if the first tab is selected
                if (state.value.selectedTab == 0) {
                    // As in load, marking read depends on the tab selected when the fetch
                    // completes.
                    RetrofitClient.service.markNotificationsRead(
                        MarkNotificationsReadRequest(true)
                    )
                }
            } catch (e: Exception) {
                // Failures only clear isRefreshing; no alert is shown and the previous data stays.
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }
}
