/*
 * A map fragment that draws the user's position and journey paths on a GoogleMap passed in by the
 * caller. plotDirections removes the polylines it drew last time and draws one polyline per
 * MapPath through plotRoutePathSegment. It then merges their bounds and moves the camera as the
 * MapZoomBehavior asks, using centerMapOnUserLocation for the non-fitting cases. The single user
 * marker and the current polylines live in fields, so each call replaces what the previous one
 * drew.
 */
package com.rallatec.smartdrive.map

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.tintPreservingAlpha
import android.graphics.drawable.toBitmapDescriptor

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.rallatec.smartdrive.R

class MapFragment : com.google.android.gms.maps.SupportMapFragment() {
    /**
     * Set only when the attaching context implements MapInteractionListener, and cleared on
     * detach.
     */
    private var mListener: MapInteractionListener? = null
    private val subscriptions = com.zenvevik.android.rx.SubscriptionSet<String>()
    private var userLocMarker: Marker? = null
    private var mPolylines: List<Polyline>? = null
    private val mMapPathColor = Color.BLUE
    /**
     * Reads activity to load the icon, so addUserMarker checks that activity is non-null before
     * calling this.
     */
    private fun getMarker(loc: LatLng): MarkerOptions {
        val userIcon = activity.getDrawable(R.mipmap.map_position_user)
        userIcon.tintPreservingAlpha(Color.BLUE)
        return MarkerOptions().position(loc).icon(userIcon.toBitmapDescriptor())
    }

    fun addUserMarker(map: GoogleMap, loc: LatLng) {
        if (activity != null) {
            val marker = getMarker(loc)

            // Removing the old marker first keeps exactly one user marker on the map.
            userLocMarker?.remove()
            userLocMarker = map.addMarker(marker)
        }
    }

    fun centerMapOnUserLocation(map: GoogleMap, loc: LatLng, reZoom:Boolean) {
        if (activity != null) {
            // With reZoom the camera jumps without animation to six levels below the map's maximum
            // zoom: a maximum of 21 lands at 15. Otherwise it pans with animation and keeps the
            // current zoom.
            if (reZoom) {
                val maxZoomLevel = map.getMaxZoomLevel()
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, maxZoomLevel - 6))
            } else {
                val newCenter = CameraUpdateFactory.newLatLng(loc)
                map.animateCamera(newCenter)
            }
        }
    }

    fun plotDirections(map: GoogleMap, directions: List<MapPath>, zoom: MapZoomBehavior = MapZoomBehavior.NO_ZOOM) {
        // Captured before anything changes and used as the bounds only when no paths were drawn.
        val currentBounds = map.projection.visibleRegion.latLngBounds
        mPolylines?.forEach { it.remove() }
        val newLines = directions.map { plotRoutePathSegment(map, it) }
        val bounds = if (newLines.isEmpty())
            currentBounds
        else
            newLines.map { it.second }.reduce { oldBounds, nextBounds ->
                oldBounds.including(nextBounds.southwest).including(nextBounds.northeast)
            }
        mPolylines = newLines.map { it.first }
        if (directions.isNotEmpty()) {
            when (zoom) {
                // Both centring cases use the last point of the last path, which therefore must
                // hold at least one point.
                MapZoomBehavior.NO_ZOOM -> centerMapOnUserLocation(map, directions.last().last(), false)
                MapZoomBehavior.ZOOM_TO_END -> centerMapOnUserLocation(map, directions.last().last(), true)
                MapZoomBehavior.ZOOM_TO_FIT_PATH -> {
                    val ZOOM_PADDING = 30
                    // The padding is in pixels around the fitted box.
                    val cu:CameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, ZOOM_PADDING)
                    map.animateCamera(cu)
                }
            }
        }
    }

    private fun plotRoutePathSegment(map: GoogleMap, path: MapPath): Pair<Polyline,LatLngBounds> {
        val rectOptions = PolylineOptions()
        val boundsBuilder = LatLngBounds.Builder()
        // Each neighbouring pair adds both of its ends, so inner points are added twice: points A,
        // B, C give vertices A, B, B, C. A path with fewer than two points adds no vertices.
        path.points.forEachIndexed { i, p0 ->
            if (i < path.points.size - 1) {
                val p1 = path.points.get(i + 1)
                val src = LatLng(p0.latitude, p0.longitude)
                val dest = LatLng(p1.latitude, p1.longitude)
                rectOptions.add(src, dest).width(30f).color(mMapPathColor).geodesic(true)
                boundsBuilder.include(src)
                boundsBuilder.include(dest)
            }
        }

        val polyLine = map.addPolyline(rectOptions)
        return Pair(polyLine, boundsBuilder.build())
    }

    interface MapInteractionListener {
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is MapInteractionListener) {
            mListener = context
        } else {
            print(" Should implement MapInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onPause() {
        super.onPause()
        // Clears the fragment's subscription set when it leaves the foreground.
        subscriptions.clear()
    }

    override fun onResume() {
        super.onResume()
    }
}
