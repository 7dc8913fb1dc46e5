/*
 * Native module, registered as RNEnvironment, whose lookup ignores the requested name and always
 * replies through the callback.
 */
package com.rallatec.react_native

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RNEnvironment(rnContext: ReactApplicationContext) : ReactContextBaseJavaModule(rnContext) {
    override fun getName(): String {
        return "RNEnvironment"
    }

    @ReactMethod
    fun getEnvironment(name: String, callback: Callback) {
        // There's no "setEnvironment"; this only hands back an empty default.
        callback.invoke("")
    }
}
