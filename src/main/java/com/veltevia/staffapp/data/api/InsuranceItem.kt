/*
 * Holds one staff member's insurance policy as Gson reads it from JSON. Each snake_case key maps
 * to a camelCase property through its SerializedName annotation, while id and status keep their
 * own names.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only startDate and policyDocument may be null. Money amounts are Doubles and dates stay plain
 * strings, so callers must parse them.
 */
data class InsuranceItem(
    val id: Int,
    @SerializedName("staff_id") val staffId: Int,
    @SerializedName("insurance_type") val insuranceType: String,
    @SerializedName("policy_name") val policyName: String,
    @SerializedName("policy_number") val policyNumber: String,
    @SerializedName("provider_name") val providerName: String,
    @SerializedName("coverage_amount") val coverageAmount: Double,
    @SerializedName("premium_amount") val premiumAmount: Double,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("maturity_amount") val maturityAmount: Double,
    @SerializedName("expiry_date") val expiryDate: String,
    @SerializedName("policy_document") val policyDocument: String?,
    val status: String,
    @SerializedName("staff_name") val staffName: String
)
