package com.veltevia.staffapp.ui.components

/**
 * Data class representing a flash alert configuration
 */
data class FlashAlertState(
    val message: String,
    val type: FlashAlertType = FlashAlertType.ERROR,
    val durationMs: Long? = 4000L
)
