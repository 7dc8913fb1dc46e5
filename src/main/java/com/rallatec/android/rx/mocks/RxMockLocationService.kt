/*
 * Supplies locations from an external service that it finds with an implicit intent.
 * initLocationServiceIfNecessary looks up that service and, if exactly one matches, pushes a
 * client for it into a BehaviorSubject. trackedLocation's stream flat-maps each client to its
 * "register" stream and turns each Bundle's lat, lon and accuracy into a Location. Nothing is
 * emitted until a client has been pushed, and the readiness and permission hooks do nothing.
 */
package com.rallatec.android.rx.mocks

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

import com.rallatec.android.rx.RxServiceClient
import com.rallatec.android.rx.interfaces.RxLocationServiceType
import com.rallatec.android.rx.model.Location

import rx.Observable
import rx.lang.kotlin.BehaviorSubject
import rx.subjects.BehaviorSubject

class RxMockLocationService : RxLocationServiceType {

    /**
     * Starts without a value, so subscribers of whereAmI wait until initLoc succeeds; a later
     * subscriber still receives the latest client.
     */
    private var service: BehaviorSubject<RxServiceClient> = BehaviorSubject()

    private val whereAmI: Observable<Location> = service.flatMap { client ->
        client.adaptIntentToObservable(
            "register"
        ) { intent: Bundle ->
            Location(
                intent.getDouble("lat"),
                intent.getDouble("lon"),
                intent.getDouble("accuracy")
            )
        }
    }

    override fun initLocationServiceIfNecessary(inContext: Context, inActivity: Activity) {
        initLoc(inContext)
    }

    private fun initLoc(context: Context) {
        val implicit = Intent("com.zenvevik.mocks.LocationService.LOCATION_SERVICE")

        val matches = context.packageManager.queryIntentServices(
            implicit, PackageManager.MATCH_ALL
        )
        // Zero or several matches only show a toast, leaving the subject without a client.
        when {
            matches.size == 0 -> Toast.makeText(
                context,
                "Cannot find a matching service!",
                Toast.LENGTH_LONG
            ).show()
            matches.size > 1 -> Toast.makeText(
                context,
                "Found multiple matching services!",
                Toast.LENGTH_LONG
            ).show()
            else -> {

                val svcInfo = matches[0].serviceInfo
                val cn = ComponentName(svcInfo.applicationInfo.packageName, svcInfo.name)
                // Each successful call pushes another client, and flatMap keeps earlier clients'
                // streams subscribed alongside the new one. The intent factory ignores its
                // argument and returns a copy of the implicit intent pinned to the one component
                // found.
                service.onNext(RxServiceClient(context, { _ ->
                    Intent(implicit).apply {
                        component = cn
                    }
                }))
            }
        }
    }

    override fun userIsPreparedForLocationQuery() {}

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
    }

    override fun trackedLocation(): Observable<Location> {
        return whereAmI
    }

    companion object {
        var _defaultInstance: RxLocationServiceType? = null

        /**
         * Returns the stored instance, or creates one and stores it so later calls get the same
         * object; assigning _defaultInstance changes what is returned.
         */
        fun getDefaultInstance(): RxLocationServiceType {
            return _defaultInstance ?: RxMockLocationService().also {
                _defaultInstance =
                    it
            }
        }
    }
}
