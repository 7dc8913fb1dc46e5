// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react

import android.view.View
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext?): MutableList<NativeModule>
    fun createJSModules(): MutableList<Class<out JavaScriptModule>>
    fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<View, ReactShadowNode<*>>>
}
