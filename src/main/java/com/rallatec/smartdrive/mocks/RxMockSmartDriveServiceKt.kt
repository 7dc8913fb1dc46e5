/*
 * Builds the RxServiceClient used above, giving it a factory that resolves the Bluetooth service
 * action to one concrete service. The factory queries the package manager on each call. Exactly
 * one match yields an explicit intent naming that component. Zero or several matches show a toast
 * and return a blank Intent.
 */
@file:JvmName("RxMockSmartDriveServiceKt")

package com.rallatec.smartdrive.mocks

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import com.rallatec.android.rx.RxServiceClient

/**
 * Configuring a Service Intent
 */
fun makeServiceClient(context: Context): RxServiceClient {
    // The context handed in by the service client is ignored; the outer context is used.
    fun makeServiceIntent(@Suppress("UNUSED_PARAMETER") serviceContext: Context): Intent {
        val BLUETOOTH_SERVICE_ACTION = "com.zenvevik.mocks.BluetoothService.BLUETOOTH_SERVICE"
        val impliedIntent = Intent(BLUETOOTH_SERVICE_ACTION)
        // MATCH_ALL widens the query so that components the default filtering would hide are also
        // counted.
        val services = context.packageManager.queryIntentServices(impliedIntent, PackageManager.MATCH_ALL)
        // Both the zero-match and the multi-match branch return an Intent with no action or
        // component.
        if (services.size == 0) {
            Toast.makeText(context, "Cannot find a matching service!", Toast.LENGTH_LONG).show()
            return Intent()
        } else if (services.size > 1) {
            Toast.makeText(context, "Found multiple matching services!", Toast.LENGTH_LONG).show()
            return Intent()
        } else {
            val serviceInfo = services[0].serviceInfo
            // Copies the implied intent, so the action is kept and the package and class name of
            // the sole match are added.
            val componentName = ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name)
            val explicitIntent = Intent(impliedIntent)
            explicitIntent.setComponent(componentName)
            return explicitIntent
        }
    }
    // The local function is passed by reference, so the client can request the intent whenever it
    // needs one.
    return RxServiceClient(context, ::makeServiceIntent)
}
