/*
 * One reminder's on/off flag together with its time, kept as a String.
 */
package com.veltevia.staffapp.data.api

data class ReminderInfo(val enabled: Boolean, val time: String)
