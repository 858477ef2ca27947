/*
 * Gson model of one active loan, with snake_case JSON keys mapped through SerializedName.
 * createdAt and tenureMonths default to null when the object is built in code without them.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class ActiveLoan(
    val id: Int,
    val amount: Double,
    val outstanding: Double,
    @SerializedName("monthly_emi") val monthlyEmi: Double,
    @SerializedName("remaining_months") val remainingMonths: Int,
    @SerializedName("next_emi_date") val nextEmiDate: String?,
    @SerializedName("interest_rate") val interestRate: Double,
    val purpose: String?,
    val status: String,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("tenure_months") val tenureMonths: Int? = null
)
