/*
 * Carries a new leave application that Gson writes to JSON under snake_case keys.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * A full-day request keeps the false and null defaults.
 */
data class LeaveRequest(
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    @SerializedName("reason_type") val reasonType: String,
    val remarks: String,
    @SerializedName("is_half_day") val isHalfDay: Boolean = false,
    @SerializedName("half_day_period") val halfDayPeriod: String? = null
)
