package com.rallatec.smartdrive.map

import com.google.android.gms.maps.model.LatLng

/**
 * Represents a single path drawn on the map
 */
class MapPath(latLonList:List<LatLng>) {
    val points = latLonList
    /**
     * Throws if the path has no points.
     */
    fun last() = points.last()
    fun size() = points.size
}
