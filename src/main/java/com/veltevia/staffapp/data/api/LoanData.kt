/*
 * Loan lists grouped by state, plus transactions, with snake_case keys mapped by the annotations.
 */
package com.veltevia.staffapp.data.api

import com.google.gson.annotations.SerializedName

/**
 * Each field defaults to null, so an absent list stays null rather than empty.
 */
data class LoanData(
    @SerializedName("active_loans")
    val activeLoans: List<ActiveLoan>? = null,
    @SerializedName("pending_loans")
    val pendingLoans: List<ActiveLoan>? = null,
    @SerializedName("past_loans")
    val pastLoans: List<ActiveLoan>? = null,
    val transactions: List<LoanTransaction>? = null
)
