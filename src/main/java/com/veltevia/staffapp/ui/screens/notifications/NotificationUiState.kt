package com.veltevia.staffapp.ui.screens.notifications

import com.veltevia.staffapp.data.api.NotificationData
import com.veltevia.staffapp.ui.components.FlashAlertState

/**
 * Reminder times are "HH:mm" here; ReminderPrefs and the server keep "HH:mm:ss".
 */
data class NotificationUiState(
    val selectedTab: Int = 0,
    val data: NotificationData? = null,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorAlert: FlashAlertState? = null,
    val punchInEnabled: Boolean = false,
    val punchInTime: String = "09:00",
    val punchOutEnabled: Boolean = false,
    val punchOutTime: String = "18:00",
    val isUpdatingReminder: Boolean = false,
)
