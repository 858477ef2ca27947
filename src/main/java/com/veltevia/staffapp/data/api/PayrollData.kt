/*
 * Gson-mapped payslip for one month, nesting earnings, deductions and ratio objects beside net pay
 * and payment status.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class PayrollData(
    val month: Int,
    val year: Int,
    @SerializedName("month_name")                    val monthName: String,
    @SerializedName("net_pay")                       val netPay: Double,
    @SerializedName("payment_status")                val paymentStatus: String,
    @SerializedName("payment_date")                  val paymentDate: String?,
    @SerializedName("payment_ref")                   val paymentRef: String?,
    @SerializedName("previous_carryover_deducted")   val previousCarryoverDeducted: Double = 0.0,
    @SerializedName("carryover_to_next")             val carryoverToNext: Double = 0.0,
    val earnings: EarningsData,
    val deductions: DeductionsData,
    val ratio: RatioData,
)
