/*
 * Holds one expense claim read from JSON.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only description is nullable; the receipt is not held, only a hasReceipt flag.
 */
data class ClaimItem(
    val id: Int,
    @SerializedName("claim_number") val claimNumber: String,
    @SerializedName("expense_date") val expenseDate: String,
    val category: String,
    val amount: Double,
    val description: String?,
    @SerializedName("has_receipt") val hasReceipt: Boolean,
    val status: String
)
