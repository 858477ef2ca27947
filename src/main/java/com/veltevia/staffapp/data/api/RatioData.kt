/*
 * Holds two percentages that Gson reads from the JSON keys earnings_pct and deductions_pct.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class RatioData(
    @SerializedName("earnings_pct")
    val earningsPct: Double,
    @SerializedName("deductions_pct")
    val deductionsPct: Double
)
