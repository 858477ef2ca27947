package com.veltevia.staffapp.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.veltevia.staffapp.data.local.ReminderPrefs
import java.util.Calendar

/**
 * One alarm a day per enabled reminder at its ReminderPrefs time ("HH:mm:ss"); a disabled one is
 * cancelled. The alarms are one-shot: ReminderReceiver calls scheduleReminders() again for the next day.
 */
class ReminderManager(private val context: Context) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun scheduleReminders() {
        val prefs = ReminderPrefs(context)
        schedule("punch_in", 1, prefs.isPunchInEnabled(), prefs.getPunchInTime())
        schedule("punch_out", 2, prefs.isPunchOutEnabled(), prefs.getPunchOutTime())
    }

    private fun schedule(type: String, requestCode: Int, enabled: Boolean, time: String) {
        val intent = Intent(context, ReminderReceiver::class.java).putExtra("type", type)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (!enabled) {
            alarmManager.cancel(pendingIntent)
            return
        }
        val parts = time.split(":").map { it.toIntOrNull() ?: 0 }
        val at = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, parts.getOrElse(0) { 0 })
            set(Calendar.MINUTE, parts.getOrElse(1) { 0 })
            set(Calendar.SECOND, parts.getOrElse(2) { 0 })
            set(Calendar.MILLISECOND, 0)
            // A time already past today rings tomorrow.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis
        // Exact alarms need the SCHEDULE_EXACT_ALARM grant from Android 12; without it the alarm may drift.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
        }
    }
}
