/*
 * One advance entry read from JSON, carrying separate recovery and approval statuses. Its
 * deduction month and reason may be null.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class AdvanceItem(
    val id: Int,
    val amount: Double,
    @SerializedName("deduction_month") val deductionMonth: String?,
    val reason: String?,
    @SerializedName("recovery_status") val recoveryStatus: String,
    @SerializedName("approval_status") val approvalStatus: String,
    val date: String
)
