// Stands in for React Native, whose JavaScript engine does not load on the JVM.
// No JavaScript runs, so the root view stays a plain FrameLayout that keeps what it was started with.
package com.facebook.react

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

class ReactRootView(context: Context) : FrameLayout(context) {
    var reactInstanceManager: ReactInstanceManager? = null
        private set
    var moduleName: String? = null
        private set
    var launchOptions: Bundle? = null
        private set

    fun startReactApplication(reactInstanceManager: ReactInstanceManager?, moduleName: String, launchOptions: Bundle?) {
        this.reactInstanceManager = reactInstanceManager
        this.moduleName = moduleName
        this.launchOptions = launchOptions
        reactInstanceManager?.attachedRootViews?.add(this)
    }

    fun unmountReactApplication() {
        reactInstanceManager?.attachedRootViews?.remove(this)
        reactInstanceManager = null
    }
}
