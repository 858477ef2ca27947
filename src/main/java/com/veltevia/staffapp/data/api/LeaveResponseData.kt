/*
 * Groups one year's leave history records with their summary totals.
 */
package com.veltevia.staffapp.data.api

data class LeaveResponseData(
    val history: List<LeaveItem>,
    val summary: LeaveSummary,
    val year: Int
)
