package com.rallatec.smartdrive.map

import com.google.android.gms.maps.model.LatLng
import com.rallatec.android.rx.model.Location

/**
 * Builds a Maps LatLng from the Location's lat and lon.
 */
val Location.latLng: LatLng
    get() = LatLng(lat,lon)
