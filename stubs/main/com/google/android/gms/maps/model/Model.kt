// Stands in for the Google Maps model classes (LatLng, LatLngBounds, VisibleRegion, Marker,
// MarkerOptions, Polyline, PolylineOptions, BitmapDescriptor and its factory): plain values the
// stand-in GoogleMap keeps instead of drawing them.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

data class LatLng(val latitude: Double, val longitude: Double)

/**
 * Unlike Google Maps, a south latitude above the north one is not refused, and including never
 * spans the antimeridian.
 */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    fun including(point: LatLng) = LatLngBounds(
            LatLng(minOf(southwest.latitude, point.latitude), minOf(southwest.longitude, point.longitude)),
            LatLng(maxOf(northeast.latitude, point.latitude), maxOf(northeast.longitude, point.longitude)))

    fun getCenter() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private var bounds: LatLngBounds? = null

        fun include(point: LatLng) = apply { bounds = bounds?.including(point) ?: LatLngBounds(point, point) }

        fun build() = bounds ?: throw IllegalStateException("no included points")
    }
}

class VisibleRegion(val latLngBounds: LatLngBounds)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    internal var markerPosition: LatLng? = null
    internal var markerIcon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { markerPosition = latLng }
    fun icon(icon: BitmapDescriptor) = apply { markerIcon = icon }
}

class Marker internal constructor(private val map: GoogleMap, val position: LatLng?, val icon: BitmapDescriptor?) {
    fun remove() {
        map.markers.remove(this)
    }
}

class PolylineOptions {
    internal val linePoints = ArrayList<LatLng>()
    internal var lineWidth = 10f
    internal var lineColor = 0xff000000.toInt()
    internal var lineGeodesic = false

    fun add(vararg points: LatLng) = apply { linePoints.addAll(points) }
    fun width(width: Float) = apply { lineWidth = width }
    fun color(color: Int) = apply { lineColor = color }
    fun geodesic(geodesic: Boolean) = apply { lineGeodesic = geodesic }
}

class Polyline internal constructor(private val map: GoogleMap, val points: List<LatLng>, val width: Float, val color: Int, val isGeodesic: Boolean) {
    fun remove() {
        map.polylines.remove(this)
    }
}
