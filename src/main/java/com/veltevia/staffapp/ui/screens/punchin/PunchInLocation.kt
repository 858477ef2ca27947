package com.veltevia.staffapp.ui.screens.punchin

import android.content.Context
import android.location.Geocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.util.Locale

/**
 * Looks up the place at a fix. Geocoder blocks (and may go to the network), so it runs on the IO
 * dispatcher; no address, or a failed lookup, leaves city and address empty and names the place
 * by its coordinates.
 */
internal suspend fun reverseGeocode(context: Context, lat: Double, lng: Double): LocationDetails = withContext(Dispatchers.IO) {
    @Suppress("DEPRECATION")
    val address = runCatching { Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull() }.getOrNull()
    val city = address?.locality ?: address?.subAdminArea ?: ""
    LocationDetails(
        cityName = city,
        addressLine = address?.getAddressLine(0) ?: "",
        locationName = listOfNotNull(address?.subLocality ?: address?.featureName, city.ifBlank { null })
            .joinToString(", ").ifBlank { String.format(Locale.US, "%.5f, %.5f", lat, lng) }
    )
}

/** Today's date as yyyy-MM-dd, the key ReminderPrefs keeps today's punch status under. */
fun currentDate(): String = LocalDate.now().toString()
