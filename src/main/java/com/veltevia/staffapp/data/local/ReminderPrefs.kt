/*
 * Keeps attendance reminder settings in a private SharedPreferences file: on/off flags and time
 * strings for punch-in and punch-out, plus one punch status tagged with its date. Every write uses
 * apply(), so it is queued asynchronously, not committed before return.
 */
package com.veltevia.staffapp.data.local

import android.content.Context
import android.content.SharedPreferences

class ReminderPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("attendance_reminders", Context.MODE_PRIVATE)

    fun setPunchInEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("punch_in_enabled", enabled).apply()
    }

    fun isPunchInEnabled(): Boolean =
        prefs.getBoolean("punch_in_enabled", false)

    fun setPunchInTime(time: String) {
        prefs.edit().putString("punch_in_time", time).apply()
    }

    fun getPunchInTime(): String =
        prefs.getString("punch_in_time", "09:00:00") ?: "09:00:00"

    fun setPunchOutEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("punch_out_enabled", enabled).apply()
    }

    fun isPunchOutEnabled(): Boolean =
        prefs.getBoolean("punch_out_enabled", false)

    fun setPunchOutTime(time: String) {
        prefs.edit().putString("punch_out_time", time).apply()
    }

    fun getPunchOutTime(): String =
        prefs.getString("punch_out_time", "18:00:00") ?: "18:00:00"

    fun setTodayPunchStatus(date: String, status: String) {
        // Date and status go in one edit, so they are applied together.
        prefs.edit().putString("today_punch_status_date", date).putString("today_punch_status", status).apply()
    }

    fun getTodayPunchStatus(date: String): String? {
        val storedDate = prefs.getString("today_punch_status_date", null)
        // The status is returned only when the saved date string equals the argument exactly; on
        // any other day, or before any save, it is null.
        return if (storedDate == date) prefs.getString("today_punch_status", null) else null
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
