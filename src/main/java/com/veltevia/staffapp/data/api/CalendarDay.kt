/*
 * Pairs a date string and its day number with a status.
 */
package com.veltevia.staffapp.data.api

data class CalendarDay(
    val date: String,
    val day: Int,
    val status: String
)
