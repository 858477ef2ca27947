/*
 * Carries earnings amounts read from JSON by Gson, with snake_case keys mapped through
 * @SerializedName and gross matched by its own name.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Overtime is held both as hours and as an amount, and the optional allowances default to 0.0 in
 * Kotlin.
 */
data class EarningsData(
    @SerializedName("basic_salary") val basicSalary: Double,
    @SerializedName("dearness_allowance") val dearnessAllowance: Double = 0.0,
    @SerializedName("food_allowance") val foodAllowance: Double = 0.0,
    @SerializedName("driving_allowance") val drivingAllowance: Double = 0.0,
    @SerializedName("special_allowances") val specialAllowances: Double,
    @SerializedName("overtime_hours") val overtimeHours: Double,
    @SerializedName("overtime_amount") val overtimeAmount: Double,
    @SerializedName("general_earnings") val generalEarnings: Double = 0.0,
    val gross: Double,
)
