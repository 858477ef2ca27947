/*
 * One month's hours, where totalHours is fractional but targetHours is a whole number.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class MonthlyStats(
    val month: String,
    val year: Int,
    @SerializedName("total_hours")
    val totalHours: Double,
    @SerializedName("target_hours")
    val targetHours: Int
)
