// A plain stand-in for Google Play services' fused location provider (a device service, absent where
// Play services are not installed): lastLocation is the LocationManager's last known fix, GPS first,
// then network, or null when neither has one.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location>
        @SuppressLint("MissingPermission")
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            return Tasks.forResult<Location>(fix)
        }
}
