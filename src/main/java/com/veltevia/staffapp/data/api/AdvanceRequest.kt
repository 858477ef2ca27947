/*
 * Body for requesting an advance; deductionMonth serialises under the deduction_month key.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class AdvanceRequest(
    val amount: Double,
    @SerializedName("deduction_month") val deductionMonth: String,
    val reason: String
)
