/*
 * Pairs the punch-in and punch-out reminder settings. The property names serve directly as JSON
 * keys.
 */
package com.veltevia.staffapp.data.api

data class UpdateReminderRequest(
    val punch_in: ReminderInfo,
    val punch_out: ReminderInfo
)
