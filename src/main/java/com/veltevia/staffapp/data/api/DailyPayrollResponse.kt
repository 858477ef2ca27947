/*
 * Wraps a daily payroll reply: one DailyEarningItem per day, a nullable summary, and period
 * totals.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class DailyPayrollResponse(
    val daily: List<DailyEarningItem>,
    val summary: PayrollData?,
    @SerializedName("total_payable_days") val totalPayableDays: Double = 0.0,
    @SerializedName("total_reimbursed") val totalReimbursed: Double = 0.0
)
