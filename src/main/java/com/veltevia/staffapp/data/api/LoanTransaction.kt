/*
 * One loan transaction, where purpose and loanId are nullable and may be absent.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

data class LoanTransaction(
    val id: String,
    val type: String,
    val amount: Double,
    val date: String,
    val status: String,
    val purpose: String?,
    @SerializedName("loan_id")
    val loanId: Int?
)
