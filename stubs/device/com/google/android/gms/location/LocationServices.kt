// A plain stand-in for Google Play services' fused location provider (a device service, absent where
// Play services are not installed): only what PunchInViewModel calls, answered by Android's LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationProviderClient(context)
}
