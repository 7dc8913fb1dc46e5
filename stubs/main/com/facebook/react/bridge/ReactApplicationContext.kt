// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The application context the native modules share, with the activity the host last resumed. */
class ReactApplicationContext(context: Context) : ContextWrapper(context) {
    var currentActivity: Activity? = null
}
