/*
 * Advance limit figures read from JSON: maximum eligible, used, available, and used percentage.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class AdvanceEligibility(
    @SerializedName("max_eligible") val maxEligible: Double,
    val used: Double,
    val available: Double,
    @SerializedName("used_pct") val usedPct: Double
)
