/*
 * Gson request body carrying overtime start and end times as plain strings.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class OtRequest(
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time")   val endTime: String,
)
