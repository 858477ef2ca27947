/*
 * Holds the reply to a punch, with its times, location, work type, status and hours worked.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so a key missing from the reply leaves it null.
 */
data class PunchResponse(
    @SerializedName("check_in_time")
    val checkInTime: String? = null,

    @SerializedName("check_out_time")
    val checkOutTime: String? = null,

    val location: String? = null,
    @SerializedName("work_type") val workType: String? = null,

    val status: String? = null,

    @SerializedName("hours_worked")
    val hoursWorked: Double? = null
)
