package com.veltevia.staffapp.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.veltevia.staffapp.MainActivity
import com.veltevia.staffapp.data.local.ReminderPrefs
import com.veltevia.staffapp.ui.screens.punchin.currentDate

/**
 * Runs a due reminder alarm: books the next day's alarm, then posts on the "reminders" channel
 * unless today's punch status already covers it. Tapping opens MainActivity on punch verification.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val type = intent.getStringExtra("type") ?: return
        ReminderManager(context).scheduleReminders()
        val status = ReminderPrefs(context).getTodayPunchStatus(currentDate())
        // A punch out implies the punch in happened too.
        if (status == "punched_out" || (type == "punch_in" && status == "punched_in")) return

        val isPunchIn = type == "punch_in"
        val open = Intent(context, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_DESTINATION, type)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, if (isPunchIn) 1 else 2, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, "reminders")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(if (isPunchIn) "Punch In Reminder" else "Punch Out Reminder")
            .setContentText(if (isPunchIn) "Time to punch in for today." else "Don't forget to punch out.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Tagged by type so its ids cannot clash with the server notifications' ids on "updates".
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(type, 0, notification)
    }
}
