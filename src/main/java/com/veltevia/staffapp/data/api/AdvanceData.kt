/*
 * Pairs advance eligibility figures with the list of advance history items.
 */
package com.veltevia.staffapp.data.api

data class AdvanceData(
    val eligibility: AdvanceEligibility,
    val history: List<AdvanceItem>
)
