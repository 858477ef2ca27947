/*
 * Separate reminder settings for punch-in and punch-out, each a ReminderInfo.
 */
package com.veltevia.staffapp.data.api

/**
 * With no SerializedName here, the snake_case property names themselves serve as the JSON keys.
 */
data class ReminderResponseData(
    val punch_in:  ReminderInfo,
    val punch_out: ReminderInfo
)
