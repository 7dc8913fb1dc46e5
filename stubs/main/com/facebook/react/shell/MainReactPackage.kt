// Stands in for React Native, whose JavaScript engine does not load on the JVM.
// React Native's own modules and views need its engine, so this package brings none.
package com.facebook.react.shell

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class MainReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext?): MutableList<NativeModule> = ArrayList()
    override fun createJSModules(): MutableList<Class<out JavaScriptModule>> = ArrayList()
    override fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<View, ReactShadowNode<*>>> = ArrayList()
}
