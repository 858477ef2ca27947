package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

// ── Attendance ────────────────────────────────────────────────────────────────
data class AttendanceData(
    val month: Int,
    val year: Int,
    @SerializedName("month_name")
    val monthName: String,
    val today: AttendanceToday,
    val stats: AttendanceStats,
    val calendar: List<CalendarDay>? = emptyList(),
    val records: List<AttendanceRecord>,
)
