/*
 * Carries deduction amounts read from JSON by Gson. @SerializedName maps the snake_case keys,
 * while pf, esi and total match keys spelled like the properties.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only incomeTaxPf, advanceRecovery, loanEmi and total lack a Kotlin default.
 */
data class DeductionsData(
    @SerializedName("income_tax_pf") val incomeTaxPf: Double,
    val pf: Double = 0.0,
    val esi: Double = 0.0,
    @SerializedName("advance_recovery") val advanceRecovery: Double,
    @SerializedName("loan_emi") val loanEmi: Double,
    @SerializedName("attendance_fines") val attendanceFines: Double = 0.0,
    @SerializedName("tool_fines") val toolFines: Double = 0.0,
    @SerializedName("general_deductions") val generalDeductions: Double = 0.0,
    @SerializedName("previous_carryover") val previousCarryover: Double = 0.0,
    val total: Double,
)
