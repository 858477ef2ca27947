/*
 * Holds one day's payroll breakdown parsed by Gson, with @SerializedName mapping snake_case JSON
 * keys onto these properties and DailyDeductions holding that day's deductions.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gross and net earnings arrive already computed, since nothing here derives them from the other
 * amounts, so they show as the server sent them; only generalEarnings has a Kotlin default.
 */
data class DailyEarningItem(
    val date: String,
    @SerializedName("day_name") val dayName: String,
    @SerializedName("date_formatted") val dateFormatted: String,
    val status: String,
    @SerializedName("work_type") val workType: String,
    @SerializedName("day_value") val dayValue: Double,
    @SerializedName("basic_salary") val basicSalary: Double,
    @SerializedName("dearness_allowance") val dearnessAllowance: Double,
    @SerializedName("daily_allowance") val dailyAllowance: Double,
    @SerializedName("site_allowance") val siteAllowance: Double,
    @SerializedName("overtime_hours") val overtimeHours: Double,
    @SerializedName("overtime_amount") val overtimeAmount: Double,
    @SerializedName("reimbursed_amount") val reimbursedAmount: Double,
    @SerializedName("general_earnings") val generalEarnings: Double = 0.0,
    val fine: Double,
    @SerializedName("gross_earnings") val grossEarnings: Double,
    val deductions: DailyDeductions,
    @SerializedName("net_earnings") val netEarnings: Double
)
