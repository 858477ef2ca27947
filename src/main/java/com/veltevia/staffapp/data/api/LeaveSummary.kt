/*
 * Leave day counts as fractional values, with total_days mapped to totalDays.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class LeaveSummary(
    val approved: Double,
    val pending: Double,
    @SerializedName("total_days")
    val totalDays: Double
)
