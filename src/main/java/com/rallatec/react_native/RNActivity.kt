/*
 * Shows a React Native screen full-window, using the app-wide ReactInstanceManager held by
 * SmartDriveApplication. onCreate mounts a ReactRootView running the subclass's appName with
 * appBundleParams. Pause, resume, destroy and back presses are forwarded to that manager so it
 * tracks which host is active. While resumed, the screen listens for a broadcast with the
 * subclass's exitIntentID action; on receipt it hands any extras to exitedWithBundle and finishes.
 */
package com.rallatec.react_native

import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.rnBundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.shell.MainReactPackage
import com.rallatec.smartdrive.SmartDriveApplication

abstract class RNActivity : Activity(), DefaultHardwareBackBtnHandler {
    private var mBroadcastReceiver: BroadcastReceiver? = null
    private var mReactRootView: ReactRootView? = null
    var mReactInstanceManager: ReactInstanceManager? = null

    val reactView: ReactRootView?
        get() = mReactRootView

    abstract val appName: String
    abstract val appBundleParams: Bundle
    abstract fun exitedWithBundle(extras: Bundle)
    abstract val exitIntentID: String

    companion object {
        /**
         * Builds a manager that loads the bundled JavaScript asset and registers the core package
         * plus the analytics, notification-center and environment packages. Developer support is
         * off, and the manager starts in the RESUMED state.
         */
        fun appInstanceManager(application: Application): ReactInstanceManager {
            return ReactInstanceManager.builder()
                    .setApplication(application)
                    .setBundleAssetName("index.android.bundle")
                    .setJSMainModuleName("index.android")
                    .addPackage(MainReactPackage())
                    .addPackage(RNAnalyticsPackage())
                    .addPackage(RNNotificationCenterPackage())
                    .addPackage(RNEnvironmentPackage())
                    .setUseDeveloperSupport(false)
                    .setInitialLifecycleState(LifecycleState.RESUMED)
                    .build()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mReactRootView = ReactRootView(this)
        // The !! throws if the application instance is not set yet, so the application must exist
        // before this screen is created.
        mReactInstanceManager = SmartDriveApplication.instance!!.reactInstanceManager
        mReactRootView!!.startReactApplication(mReactInstanceManager, appName, appBundleParams.rnBundle)

        setContentView(mReactRootView)
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1234 with overlay permission still missing on API 23+ only logs an error
        // and skips super. The SDK check short-circuits first, so canDrawOverlays, added in API
        // 23, is never called on older versions.
        if (requestCode == 1234 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Log.e("LoginActivity", "Couldn't get permission")
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun invokeDefaultOnBackPressed() {
        // Calls the Activity's own back handling, not the override below, so a back press the
        // JavaScript side leaves unhandled does not loop back into the manager.
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        if (mReactInstanceManager != null) {
            mReactInstanceManager!!.onHostPause(this)
        }

        mBroadcastReceiver?.let { current ->
            this.unregisterReceiver(current)
        }
    }

    override fun onResume() {
        super.onResume()
        if (mReactInstanceManager != null) {
            mReactInstanceManager!!.onHostResume(this, this)
        }

        // A fresh receiver is registered on every resume and the latest one is unregistered on
        // each pause, so the exit broadcast arrives only while the screen is in the foreground.
        val br = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.extras?.let {
                    exitedWithBundle(it)
                }

                // finish runs even when the broadcast has no extras; exitedWithBundle is then
                // skipped.
                finish()
            }
        }

        // Only a sender holding the app's own signature permission can close the screen.
        registerReceiver(br, IntentFilter(exitIntentID), "com.rallatec.smartdrive.permission.BROADCAST", null)
        mBroadcastReceiver = br
    }

    override fun onDestroy() {
        super.onDestroy()
        // The manager is shared app-wide, so it must let go of this screen's root view.
        mReactRootView?.unmountReactApplication()
        if (mReactInstanceManager != null) {
            mReactInstanceManager!!.onHostDestroy(this)
        }
    }

    override fun onBackPressed() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager!!.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
            mReactInstanceManager!!.showDevOptionsDialog()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

}
