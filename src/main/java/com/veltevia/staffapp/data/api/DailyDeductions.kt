/*
 * Holds deduction amounts read from JSON, keyed by SerializedName where names differ.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * total is read as sent, not summed from the other fields here.
 */
data class DailyDeductions(
    val pf: Double,
    val esi: Double,
    @SerializedName("loan_emi") val loanEmi: Double,
    @SerializedName("advance_recovery") val advanceRecovery: Double,
    @SerializedName("attendance_fine") val attendanceFine: Double,
    @SerializedName("tool_fine") val toolFine: Double,
    @SerializedName("general_deductions") val generalDeductions: Double = 0.0,
    val total: Double
)
