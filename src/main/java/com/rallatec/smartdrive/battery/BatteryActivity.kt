package com.rallatec.smartdrive.battery

import android.os.Bundle
import com.rallatec.react_native.RNActivity

class BatteryActivity: RNActivity() {
  override fun getAppName(): String {
    return appName
  }

  override fun getExitIntentID(): String {
    return exitIntentID
  }

  /**
   * Forwards every extra of the launching intent, which BatteryFragment fills with battery levels
   * and unit settings.
   */
  override fun getAppBundleParams(): Bundle {
    val bundle = Bundle()
    val intent = this.intent
    val extras = intent.extras
    bundle.putAll(extras)
    return bundle
  }

  override fun exitedWithBundle(extras: Bundle) {
  }

  /**
   * Must match the name the React Native side registers.
   */
  private val appName = "RNBatteryRoot"
  private val exitIntentID = "com.rallatec.smartdrive.BatteryViewController.done"
}
