/*
 * Sets up app-wide state when the process starts: one TokenManager is built and passed to
 * RetrofitClient, then two high-importance notification channels are registered. Other code reads
 * that same TokenManager through this Application. The reminder channel sounds like an alarm,
 * while the updates channel uses the normal notification sound.
 */
package com.veltevia.staffapp

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.TokenManager

class VelteVia : Application() {

    /**
     * Set only in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var tokenManager: TokenManager
        private set

    override fun onCreate() {
        super.onCreate()
        tokenManager = TokenManager(this)
        // This must follow the line above, since init receives the manager built there.
        RetrofitClient.init(tokenManager)
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val name = "Attendance Reminders"
        val descriptionText = "Notifications for punch-in and punch-out"
        val importance = NotificationManager.IMPORTANCE_HIGH
        // Notifications must name "reminders" or "updates" to land on these channels. Once a
        // channel exists on a device, the system keeps its sound and importance, so editing them
        // here does not change a channel that was already created.
        val channel = NotificationChannel("reminders", name, importance).apply {
            description = descriptionText
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            setSound(soundUri, audioAttributes)
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val notificationManager: NotificationManager =
            getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)

        // General updates channel
        val updateName = "Staff Updates"
        val updateDesc = "Notifications for approvals, payroll, and fines"
        val updateChannel = NotificationChannel("updates", updateName, NotificationManager.IMPORTANCE_HIGH).apply {
            description = updateDesc
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            setSound(soundUri, audioAttributes)
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(updateChannel)
    }
}
