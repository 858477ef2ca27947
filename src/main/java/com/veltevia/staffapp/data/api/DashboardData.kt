/*
 * Groups one dashboard reply's staff, today, monthly, calendar and notification sections, plus the
 * unread count.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class DashboardData(
    val staff: StaffSummary,
    val today: TodayStatus,
    val monthly: MonthlyStats,
    val calendar: List<CalendarDay>,
    val notifications: List<NotificationItem>,
    @SerializedName("unread_count") val unreadCount: Int
)
