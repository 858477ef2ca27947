/*
 * Describes one leave entry as Gson reads it from JSON, carrying raw and preformatted dates and a
 * reason code with its display label.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * daysCount is a Double, so fractional counts fit. A missing half-day key leaves isHalfDay false
 * and halfDayPeriod null.
 */
data class LeaveItem(
    val id: Int,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    @SerializedName("start_date_formatted") val startDateFormatted: String,
    @SerializedName("end_date_formatted") val endDateFormatted: String,
    @SerializedName("reason_type") val reasonType: String,
    @SerializedName("reason_label") val reasonLabel: String,
    val remarks: String?,
    val status: String,
    @SerializedName("days_count") val daysCount: Double,
    @SerializedName("is_half_day") val isHalfDay: Boolean = false,
    @SerializedName("half_day_period") val halfDayPeriod: String? = null,
    @SerializedName("created_at_formatted") val createdAtFormatted: String
)
