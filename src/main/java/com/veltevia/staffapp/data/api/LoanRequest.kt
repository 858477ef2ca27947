/*
 * Request body for a loan, sending tenureMonths as tenure_months.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class LoanRequest(
    val amount: Double,
    val purpose: String,
    @SerializedName("tenure_months")
    val tenureMonths: Int
)
