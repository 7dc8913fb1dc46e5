package com.rallatec.react_native

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class RNAnalytics(rnContext: ReactApplicationContext) : ReactContextBaseJavaModule(rnContext) {
    override fun getName(): String {
        return "RNAnalytics"
    }
}
