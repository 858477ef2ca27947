package com.veltevia.staffapp.ui.components

/**
 * Flash alert types
 */
enum class FlashAlertType {
    SUCCESS,
    /**
     * ERROR is the default type used by FlashAlertState.
     */
    ERROR,
    WARNING,
    INFO
}
