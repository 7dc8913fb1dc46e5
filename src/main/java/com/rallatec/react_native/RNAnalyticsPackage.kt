/*
 * Exposes RNAnalytics to React Native as this package's only native module, with no view managers
 * and no JavaScript modules.
 */
package com.rallatec.react_native

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class RNAnalyticsPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return ArrayList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext?): MutableList<NativeModule> {
        val modules =  ArrayList<NativeModule>()

        // With a null context the list comes back empty, so the module is not registered.
        reactContext?.let { current ->
            modules.add(RNAnalytics(current))
        }

        return modules
    }

    override fun createJSModules(): MutableList<Class<out JavaScriptModule>> {
        return ArrayList()
    }
}
