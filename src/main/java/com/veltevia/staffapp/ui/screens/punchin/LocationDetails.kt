/*
 * Bundles the city, address line and place name describing one location.
 */
package com.veltevia.staffapp.ui.screens.punchin

internal data class LocationDetails(
    val cityName: String,
    val addressLine: String,
    val locationName: String
)
