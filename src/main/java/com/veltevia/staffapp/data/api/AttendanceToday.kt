/*
 * Holds one day's attendance as read from JSON; all five fields are non-null strings.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class AttendanceToday(
    val date: String,
    val time: String,
    @SerializedName("date_formatted") val dateFormatted: String,
    val status: String,
    @SerializedName("shift_start") val shiftStart: String
)
