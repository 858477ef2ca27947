/*
 * Holds one calendar day: its number, attendance status, today flag.
 */
package com.veltevia.staffapp.ui.screens.attendance

internal data class AttendanceCalendarCell(
    val day: Int,
    val status: String,
    val isToday: Boolean
)
