/*
 * Declares the location service contract: a stream of tracked locations, hooks for user readiness
 * and permission results, and an init step taking a context and an activity. The companion returns
 * RxGeoLocationService's default instance as the standard implementation.
 */
package com.rallatec.android.rx.interfaces

import android.app.Activity
import android.content.Context

import com.rallatec.android.rx.model.Location
import com.rallatec.android.rx.service.RxGeoLocationService

import rx.Observable

interface RxLocationServiceType {

    fun trackedLocation(): Observable<Location>
    fun userIsPreparedForLocationQuery()

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )

    fun initLocationServiceIfNecessary(inContext: Context, inActivity: Activity)

    companion object {
        fun getDefaultInstance(): RxLocationServiceType =
            RxGeoLocationService.defaultInstance
    }
}
