/*
 * Reimbursement summary: pending claim count and amount, amount approved this month and the last
 * paid date, read from snake_case JSON keys.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only lastPaidDate is nullable, so the last paid date may be absent.
 */
data class ReimbursementStats(
    @SerializedName("pending_count")       val pendingCount:      Int,
    @SerializedName("pending_amount")      val pendingAmount:     Double,
    @SerializedName("approved_this_month") val approvedThisMonth: Double,
    @SerializedName("last_paid_date")      val lastPaidDate:      String?
)
