/*
 * Pairs reimbursement summary stats with the list of ClaimItem claims.
 */
package com.veltevia.staffapp.data.api

data class ReimbursementData(
    val stats:  ReimbursementStats,
    val claims: List<ClaimItem>
)
