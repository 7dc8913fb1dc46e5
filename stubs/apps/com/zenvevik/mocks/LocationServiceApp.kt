// Stand-in for the mock location service app (another app, not part of this project).
package com.zenvevik.mocks

import android.os.Bundle

/** Stand-in for the mock location service app: answers "register" with each fix fed to it (lat, lon, accuracy). */
class LocationServiceApp : RegisterServiceApp() {
    override val feed get() = Companion.feed

    companion object {
        const val ACTION = "com.zenvevik.mocks.LocationService.LOCATION_SERVICE"
        val feed = Feed()
        fun install() = install(LocationServiceApp::class.java, ACTION)
        fun feedLocation(lat: Double, lon: Double, accuracy: Double) = feed.feed(Bundle().apply {
            putDouble("lat", lat)
            putDouble("lon", lon)
            putDouble("accuracy", accuracy)
        })
    }
}
