/*
 * Hosts a React Native component inside a fragment, sharing the app-wide ReactInstanceManager from
 * SmartDriveApplication. The component name comes from the layout attribute read in onInflate, and
 * launch options are assembled in onCreateView. Pause, resume and destroy are forwarded to the
 * manager for the owning activity.
 */
package com.rallatec.react_native

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.rnBundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.rallatec.smartdrive.R
import com.rallatec.smartdrive.SmartDriveApplication

abstract class RNFragment : Fragment, DefaultHardwareBackBtnHandler {
    private var mReactRootView: ReactRootView? = null
    private var mReactInstanceManager: ReactInstanceManager? = null
    private lateinit var moduleName: String

    constructor() : super() {
    }

    override fun onInflate(context: Context?, attrs: AttributeSet?, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)

        val attributes = activity.obtainStyledAttributes(attrs, R.styleable.RNFragment)
        // moduleName is set only here, so the fragment has to be declared in a layout. If it is
        // created in code, onCreateView reads the lateinit property unset and throws.
        moduleName = attributes.getText(0).toString()
        attributes.recycle()
    }

    /**
     * Subclass hook that runs last, so keys it puts override both the arguments and the saved
     * state.
     */
    open fun addLaunchParams(bundle: Bundle) {

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val launchOptions = Bundle()

        getArguments()?.let {
            launchOptions.putAll(it)
        }

        // Saved state is added after the arguments, so a key in both takes the saved value:
        // arguments {a=1} with saved {a=2} give a=2.
        savedInstanceState?.let {
                launchOptions.putAll(it)
        }

        addLaunchParams(launchOptions)

        val rootView = ReactRootView(activity)
        mReactRootView = rootView
        mReactInstanceManager = SmartDriveApplication.instance!!.reactInstanceManager
        rootView.startReactApplication(mReactInstanceManager, moduleName, launchOptions.rnBundle)

        return rootView
    }

    override fun onPause() {
        super.onPause()
        if (mReactInstanceManager != null) {
            mReactInstanceManager!!.onHostPause(activity)
        }
    }

    override fun invokeDefaultOnBackPressed() {
        activity.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        if (mReactInstanceManager != null) {
            // The fragment itself is the back handler, so an unhandled back press goes to the
            // activity's onBackPressed.
            mReactInstanceManager!!.onHostResume(activity, this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The manager is shared app-wide, so it must let go of this fragment's root view.
        mReactRootView?.unmountReactApplication()
        if (mReactInstanceManager != null) {
            mReactInstanceManager!!.onHostDestroy(activity)
        }
    }
}
