/*
 * Wraps a bound client of SmartDriveDataService, exposing its bluetooth-connection broadcast as an
 * Observable of Unit, and keeps one lazily created shared instance in the companion.
 */
package com.rallatec.smartdrive.data_service

import android.content.Context
import android.content.Intent
import com.rallatec.android.rx.RxServiceClient
import rx.Observable

class SmartDriveDataServiceClient(context: Context) : RxServiceClient(context, { Intent(it, SmartDriveDataService::class.java) }) {

    /*
     * public API
     */

    var bluetoothConnection: Observable<Unit> = adaptIntentToObservable(SmartDriveDataService.ACTION_BLUETOOTH_CONNECTION) { }

    /*
     * singleton
     */

    companion object {

        private var _sharedDataClient: SmartDriveDataServiceClient? = null

        /**
         * The first caller's context builds the instance; later calls return it and ignore their
         * argument.
         */
        fun getOrCreateSharedServiceClient(context: Context): SmartDriveDataServiceClient = _sharedDataClient ?: SmartDriveDataServiceClient(context).also { _sharedDataClient = it }
    }
}
