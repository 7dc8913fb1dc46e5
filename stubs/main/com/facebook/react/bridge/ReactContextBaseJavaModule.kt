// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react.bridge

import android.app.Activity

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
}
