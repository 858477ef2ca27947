/*
 * Holds one attendance row as Gson parses it from the attendance reply, with SerializedName
 * mapping the server's snake_case keys onto camelCase properties.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * The overtime fields default to null when not passed, and approvalStatus defaults to pending when
 * the object is built in Kotlin without that argument.
 */
data class AttendanceRecord(
    val id: Int,
    val date: String,
    @SerializedName("date_formatted")
    val dateFormatted: String,
    @SerializedName("check_in")
    val checkIn: String,
    @SerializedName("check_out")
    val checkOut: String,
    val duration: String,
    @SerializedName("duration_minutes")
    val durationMinutes: Int,
    @SerializedName("ot_start")
    val otStart: String? = null,
    @SerializedName("ot_end")
    val otEnd: String? = null,
    @SerializedName("ot_duration")
    val otDuration: String? = null,
    @SerializedName("ot_duration_minutes")
    val otDurationMinutes: Int? = null,
    @SerializedName("ot_status")
    val otStatus: String? = null,
    @SerializedName("work_type")
    val workType: String,
    val status: String,
    @SerializedName("approval_status")
    val approvalStatus: String? = "pending",
    val location: String?,
)
