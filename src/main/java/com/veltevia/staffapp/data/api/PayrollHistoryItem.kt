/*
 * One row of payroll history, deserialized by Gson, holding a month's gross, deductions, net pay
 * and carried-over balance.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class PayrollHistoryItem(
    @SerializedName("month_name")      val monthName: String,
    val gross: Double,
    val deductions: Double,
    @SerializedName("net_pay")         val netPay: Double,
    @SerializedName("carryover_balance") val carryoverBalance: Double = 0.0,
    val mode: String?,
    val ref: String?,
    val date: String?,
    val status: String,
)
