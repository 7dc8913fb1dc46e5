// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react

import android.app.Application
import com.facebook.react.common.LifecycleState

class ReactInstanceManagerBuilder {
    private var application: Application? = null
    private var bundleAssetName: String? = null
    private var jsMainModuleName: String? = null
    private val packages = ArrayList<ReactPackage>()
    private var useDeveloperSupport = false
    private var initialLifecycleState = LifecycleState.BEFORE_CREATE

    fun setApplication(application: Application) = apply { this.application = application }
    fun setBundleAssetName(name: String) = apply { bundleAssetName = name }
    fun setJSMainModuleName(name: String) = apply { jsMainModuleName = name }
    fun addPackage(reactPackage: ReactPackage) = apply { packages.add(reactPackage) }
    fun setUseDeveloperSupport(use: Boolean) = apply { useDeveloperSupport = use }
    fun setInitialLifecycleState(state: LifecycleState) = apply { initialLifecycleState = state }

    /**
     * Only a missing application stops this build; React Native's builder also refuses to build
     * without a bundle or module name when developer support is off.
     */
    fun build() = ReactInstanceManager(application!!, bundleAssetName, jsMainModuleName, packages.toList(),
            useDeveloperSupport, initialLifecycleState)
}
