// Stands in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect.
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int) {
    companion object {
        const val SERVICE_MISSING = 1
    }
}
