/*
 * Configures an RNActivity subclass: it names the app RNPushTracker, builds a new launch bundle
 * with showLicenses set to true on each read, and ignores the bundle returned on exit.
 */
package com.rallatec.smartdrive.settings

import android.os.Bundle

import com.rallatec.react_native.RNActivity

class LicenseActivity : RNActivity() {
    override val appName: String = "RNPushTracker"

    override val exitIntentID: String = "com.rallatec.smartdrive.LoginViewController.done"

    override val appBundleParams: Bundle
        get() {
            val bundle = Bundle()
            bundle.putBoolean("showLicenses", true)
            return bundle
        }

    override fun exitedWithBundle(extras: Bundle) {
        // Nothing to do when the licenses screen exits.
    }
}
