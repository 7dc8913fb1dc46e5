/*
 * Hosts the login screen as a React Native activity and keeps its state across launches. A bundle
 * the screen exits with while not logged in is saved in default shared preferences, and
 * appBundleParams reads it back on the next launch.
 */
package com.rallatec.smartdrive.login

import android.content.getBundle
import android.content.putBundle
import android.os.Bundle

class LoginActivity : com.rallatec.react_native.RNActivity() {
    companion object {
        val kLoginStateKey = "LoginViewController_State"
    }

    override val appName: String = "RNPushTracker"
    override val exitIntentID: String = "com.rallatec.smartdrive.LoginViewController.done"

    override val appBundleParams: Bundle get() {
        val sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this)
        return sharedPreferences.getBundle(kLoginStateKey)
    }

    override fun exitedWithBundle(extras: Bundle) {
        val loggedIn = extras.getBoolean("loggedIn")
        // A logged-in exit writes nothing, so the last saved bundle stays in place.
        if (!loggedIn) {
            val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBundle(kLoginStateKey, extras)
            editor.apply()
        }
    }
}
