/*
 * Holds one snapshot of the punch-in or punch-out screen: photo, coordinates, location text, work
 * type and request status.
 */
package com.veltevia.staffapp.ui.screens.punchin

import android.net.Uri
import com.veltevia.staffapp.ui.components.FlashAlertState
import java.io.File

/**
 * Defaults describe a fresh screen: nothing captured, nothing loading, location text still
 * pending.
 */
data class PunchInState(
    val isPunchOut: Boolean = false,
    val photoUri: Uri? = null,
    val photoFile: File? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val cityName: String = "",
    val addressLine: String = "",
    val locationName: String = "Fetching location...",
    val workType: String = "",
    val isLoading: Boolean = false,
    val isSuccess: Boolean = false,
    val error: String? = null,
    val flash: FlashAlertState? = null,
)
