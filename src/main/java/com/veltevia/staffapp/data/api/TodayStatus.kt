package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/** Attendance responses */
data class TodayStatus(
    val date: String,
    @SerializedName("day_name") val dayName: String,
    @SerializedName("formatted_date") val formattedDate: String,
    val time: String,
    @SerializedName("punch_status") val punchStatus: String,
    @SerializedName("check_in_time") val checkInTime: String?,
    @SerializedName("check_out_time") val checkOutTime: String?,
    @SerializedName("check_in_location") val checkInLocation: String?,
    @SerializedName("check_out_location") val checkOutLocation: String?,
    val location: String?,
    @SerializedName("hours_today") val hoursToday: Double,
    @SerializedName("ot_hours") val otHours: Double = 0.0,
    @SerializedName("on_approved_leave") val onApprovedLeave: Boolean = false
)
