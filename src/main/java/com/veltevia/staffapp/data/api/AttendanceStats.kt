/*
 * Holds attendance totals read from JSON, each snake_case key mapped to its property by
 * SerializedName.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Day counts are Double so fractions like 0.5 fit; targetHours alone is an Int.
 */
data class AttendanceStats(
    @SerializedName("total_hours") val totalHours: Double,
    @SerializedName("target_hours") val targetHours: Int,
    @SerializedName("present_days") val presentDays: Double,
    @SerializedName("late_days") val lateDays: Double,
    @SerializedName("absent_days") val absentDays: Double,
    @SerializedName("leave_days") val leaveDays: Double,
    @SerializedName("pending_days") val pendingDays: Double = 0.0,
    @SerializedName("half_days") val halfDays: Double = 0.0
)
