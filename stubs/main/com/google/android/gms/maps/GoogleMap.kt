// Stands in for Google Maps' GoogleMap, Projection, CameraUpdate, CameraUpdateFactory and
// OnMapReadyCallback: instead of drawing tiles the map keeps its markers, polylines and camera
// (target and zoom), and works out the visible region from the camera and its view's size with the
// Web Mercator projection (256 pixels for the whole world at zoom 0).
package com.google.android.gms.maps

import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Keeps markers, polylines and the camera instead of drawing them, and works out the visible
 * region from the camera and the view's size by Web Mercator.
 */
fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(internal val applyTo: (GoogleMap) -> Unit)

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate { it.target = latLng }

    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { it.target = latLng; it.zoom = zoom }

    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { it.fit(bounds, padding) }
}

class Projection internal constructor(val visibleRegion: VisibleRegion)

class GoogleMap internal constructor(private val view: View) {
    /**
     * Unlike Google Maps' GoogleMap, which exposes no such lists, markers and polylines are public
     * here so that what was added can be read.
     */
    val markers = ArrayList<Marker>()
    val polylines = ArrayList<Polyline>()

    var target = LatLng(0.0, 0.0)
        internal set
    var zoom = 2f
        internal set(value) { field = value.coerceIn(0f, getMaxZoomLevel()) }

    /**
     * This is a fixed value here, while Google Maps' maximum zoom depends on the map type and the
     * place.
     */
    fun getMaxZoomLevel() = 21f

    fun addMarker(options: MarkerOptions) =
            Marker(this, options.markerPosition, options.markerIcon).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions) =
            Polyline(this, options.linePoints.toList(), options.lineWidth, options.lineColor, options.lineGeodesic).also { polylines.add(it) }

    fun moveCamera(update: CameraUpdate) = update.applyTo(this)

    // Nothing is drawn, so the animation ends at once where it would end.
    fun animateCamera(update: CameraUpdate) = update.applyTo(this)

    val projection: Projection
        get() {
            val scale = 2.0.pow(zoom.toDouble())
            val x = x(target.longitude) * scale
            val y = y(target.latitude) * scale
            val halfWidth = width() / 2.0
            val halfHeight = height() / 2.0
            return Projection(VisibleRegion(LatLngBounds(
                    LatLng(latitude((y + halfHeight) / scale), longitude((x - halfWidth) / scale)),
                    LatLng(latitude((y - halfHeight) / scale), longitude((x + halfWidth) / scale)))))
        }

    internal fun fit(bounds: LatLngBounds, padding: Int) {
        val west = x(bounds.southwest.longitude)
        val east = x(bounds.northeast.longitude)
        val north = y(bounds.northeast.latitude)
        val south = y(bounds.southwest.latitude)
        target = LatLng(latitude((north + south) / 2), longitude((west + east) / 2))
        val scale = minOf((width() - 2 * padding).coerceAtLeast(1) / (east - west),
                (height() - 2 * padding).coerceAtLeast(1) / (south - north))
        zoom = log2(scale).toFloat()
    }

    private fun width() = view.width.coerceAtLeast(1)
    private fun height() = view.height.coerceAtLeast(1)

    // World pixel coordinates at zoom 0, and back.
    private fun x(longitude: Double) = (longitude + 180) / 360 * 256
    private fun y(latitude: Double): Double {
        val s = sin(latitude * PI / 180)
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * 256
    }
    private fun longitude(x: Double) = x / 256 * 360 - 180
    private fun latitude(y: Double) = atan(sinh(PI * (1 - 2 * y / 256))) * 180 / PI
}
