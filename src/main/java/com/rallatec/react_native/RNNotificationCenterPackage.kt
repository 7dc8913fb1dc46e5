/*
 * Registers a single native module, RNNotificationCenter, with React Native; the package
 * contributes no JavaScript modules and no view managers, so that module is its only effect.
 */
package com.rallatec.react_native

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/** Custom React Native package facilitating the use of notification center. */
class RNNotificationCenterPackage : ReactPackage {
    @Suppress("unused")
    override fun createJSModules(): MutableList<Class<out JavaScriptModule>> {
        return java.util.ArrayList()
    }

    @Suppress("unused")
    override fun createNativeModules(reactContext: ReactApplicationContext?): MutableList<NativeModule> {
        val modules: MutableList<NativeModule> = java.util.ArrayList()
        // A null context yields an empty list, so the module is simply not registered rather than
        // built without a context.
        if (reactContext != null) {
            modules.add(RNNotificationCenter(reactContext))
        }
        return modules
    }

    /**
     * Empty because the package provides no native views.
     */
    @Suppress("unused")
    override fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return java.util.ArrayList()
    }
}
