// Stands in for Google Play services' fused location provider (LocationServices, its
// FusedLocationApi, LocationRequest and LocationListener): updates are handed on from Android's
// LocationManager GPS provider at the request's interval.
package com.google.android.gms.location

import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient

interface LocationListener {
    fun onLocationChanged(location: android.location.Location)
}

class LocationRequest {
    var interval: Long = 3600000
    var priority: Int = 102 // balanced power and accuracy

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}

class FusedLocationProviderApi internal constructor() {
    fun requestLocationUpdates(client: GoogleApiClient?, request: LocationRequest, listener: LocationListener) {
        val forwarder = client!!.forwarders.getOrPut(listener) {
            android.location.LocationListener { listener.onLocationChanged(it) }
        }
        client.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, forwarder, Looper.getMainLooper())
    }

    fun removeLocationUpdates(client: GoogleApiClient?, listener: LocationListener) {
        client!!.forwarders.remove(listener)?.let { client.locationManager.removeUpdates(it) }
    }
}

object LocationServices {
    @JvmField
    val API = Api("LocationServices.API")

    @JvmField
    val FusedLocationApi = FusedLocationProviderApi()
}
