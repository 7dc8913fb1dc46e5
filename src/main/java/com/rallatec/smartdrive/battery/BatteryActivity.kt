/*
 * Starts the React Native root named by appName with a copy of every extra from the launching
 * intent, and ignores the exit bundle.
 */
package com.rallatec.smartdrive.battery

import android.os.Bundle
import com.rallatec.react_native.RNActivity

class BatteryActivity: RNActivity() {
  override val appBundleParams: Bundle get() {
    val bundle = Bundle()
    bundle.putAll(intent.extras)
    return bundle
  }

  override fun exitedWithBundle(extras: Bundle) {
  }

  override val appName = "RNBatteryRoot"
  override val exitIntentID = "com.rallatec.smartdrive.BatteryViewController.done"
}
