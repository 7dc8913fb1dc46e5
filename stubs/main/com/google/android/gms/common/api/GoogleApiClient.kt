// Stands in for Google Play services' GoogleApiClient and Api: the client connects when Android's
// LocationManager offers a GPS provider and answers on the main looper, as the Play services host
// program would.
package com.google.android.gms.common.api

import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.location.LocationListener

class Api(val name: String)

class GoogleApiClient private constructor(
        context: Context,
        private val apis: List<Api>,
        private val connectionCallbacks: List<ConnectionCallbacks>,
        private val failedListeners: List<OnConnectionFailedListener>) {

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(connectionResult: ConnectionResult)
    }

    class Builder(private val context: Context) {
        private val apis = ArrayList<Api>()
        private val connectionCallbacks = ArrayList<ConnectionCallbacks>()
        private val failedListeners = ArrayList<OnConnectionFailedListener>()

        fun addApi(api: Api) = apply { apis.add(api) }
        fun addConnectionCallbacks(callbacks: ConnectionCallbacks) = apply { connectionCallbacks.add(callbacks) }
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener) = apply { failedListeners.add(listener) }
        /**
         * This builds even with no API added and then fails on connect, whereas Play services'
         * builder throws IllegalArgumentException when no API was added.
         */
        fun build() = GoogleApiClient(context, apis.toList(), connectionCallbacks.toList(), failedListeners.toList())
    }

    internal val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // The Android listeners that hand LocationManager's fixes on to each requesting listener.
    internal val forwarders = HashMap<LocationListener, android.location.LocationListener>()

    var isConnected = false
        private set
    var isConnecting = false
        private set

    fun connect() {
        if (isConnected || isConnecting) return
        isConnecting = true
        Handler(Looper.getMainLooper()).post {
            if (isConnecting) {
                isConnecting = false
                if (apis.isNotEmpty() && locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                    isConnected = true
                    connectionCallbacks.forEach { it.onConnected(null) }
                } else {
                    failedListeners.forEach { it.onConnectionFailed(ConnectionResult(ConnectionResult.SERVICE_MISSING)) }
                }
            }
        }
    }

    fun disconnect() {
        isConnecting = false
        isConnected = false
        forwarders.values.forEach { locationManager.removeUpdates(it) }
        forwarders.clear()
    }
}
