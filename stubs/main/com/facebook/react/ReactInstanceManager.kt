// Stands in for React Native, whose JavaScript engine does not load on the JVM.
// The manager keeps its packages, their native modules, its settings and the root views started on it
// until they are unmounted, tracks the host activity's lifecycle and hands back presses to the host,
// as React Native does when JavaScript does not take them.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler

class ReactInstanceManager(val application: Application,
                           val bundleAssetName: String?,
                           val jsMainModuleName: String?,
                           val packages: List<ReactPackage>,
                           val useDeveloperSupport: Boolean,
                           initialLifecycleState: LifecycleState) {
    val currentReactContext = ReactApplicationContext(application)
    /** The packages' native modules, created once for the context, as React Native does when it sets the context up. */
    val nativeModules: List<NativeModule> = packages.flatMap { it.createNativeModules(currentReactContext) }
    val attachedRootViews: MutableSet<ReactRootView> = LinkedHashSet()
    var lifecycleState = initialLifecycleState
        private set
    private var backBtnHandler: DefaultHardwareBackBtnHandler? = null

    companion object {
        @JvmStatic
        fun builder() = ReactInstanceManagerBuilder()
    }

    fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) {
        currentReactContext.currentActivity = activity
        backBtnHandler = defaultBackButtonImpl
        lifecycleState = LifecycleState.RESUMED
    }

    fun onHostPause(activity: Activity?) {
        lifecycleState = LifecycleState.BEFORE_RESUME
    }

    fun onHostDestroy(activity: Activity?) {
        if (activity == currentReactContext.currentActivity) {
            currentReactContext.currentActivity = null
            backBtnHandler = null
            lifecycleState = LifecycleState.BEFORE_CREATE
        }
    }

    fun onBackPressed() {
        backBtnHandler?.invokeDefaultOnBackPressed()
    }

    fun showDevOptionsDialog() {
        // No developer menu without the JavaScript engine.
    }
}
