/*
 * Hosts a React Native battery view and caches both battery percentages, the distance unit, range
 * per percent and connection state. While resumed, it listens for two broadcast actions. One opens
 * BatteryActivity filled from the cache, and the other opens the pairing screen. If the activity
 * supplies battery updates, each one is stored and rebroadcast as a log-message intent. Everything
 * set up in onResume is released in onPause, so the receiver and subscription exist only between
 * those calls.
 */
package com.rallatec.smartdrive.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rallatec.react_native.RNFragment
import com.rallatec.smartdrive.PairingActivity
import com.rallatec.smartdrive.R
import com.rallatec.smartdrive.SmartDriveUnitMode
import com.rallatec.smartdrive.view_model.MainViewModel
import com.zenvevik.android.rx.SubscriptionSet
import rx.Observable

class BatteryFragment : RNFragment() {

  private var battPT: Double = 0.0
  private var battSD: Double = 0.0
  private var isConnected = false
  private val disposeSet = SubscriptionSet<String>()
  private var mBroadcastReceiver: BroadcastReceiver? = null
  private var unit = SmartDriveUnitMode.MILES
  /**
   * Used in the launch extras until the first battery update arrives, like the zeros and false
   * above.
   */
  private var unitsPerBatteryPercentage = 0.07

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = super.onCreateView(inflater, container, savedInstanceState)

    val color = ResourcesCompat.getColor(activity.resources, R.color.smartdrive_bottom_bar_button_background, null)
    view.setBackgroundColor(color)

    return view
  }

  /**
   * Sends whatever the cache holds at the moment of the call, so before any update the view starts
   * with 0.0 percentages and disconnected.
   */
  override fun addLaunchParams(bundle: Bundle) {
    bundle.putDouble("batteryUsagePercentSD", battSD)
    bundle.putDouble("batteryUsagePercentPT", battPT)
    bundle.putBoolean("isConnected", isConnected)
  }


  interface BatteryInfoProvider {
    val batteryLevels: Observable<MainViewModel.BatteryInfo>
  }

  override fun onResume() {
    super.onResume()

    val activity = activity

    // A new receiver is built on every resume. It reads the fields when a broadcast arrives, so
    // the extras reflect the latest cached update.
    val br = object : BroadcastReceiver() {
      override fun onReceive( context:Context?, intent: Intent?) {
        val action = intent?.action
        if (action == showBatteryLevels) {
          val batteryActivity = Intent(activity, BatteryActivity::class.java)
          batteryActivity.putExtras(Bundle().apply {
            putDouble("batteryUsagePercentPT", battPT)
            putDouble("batteryUsagePercentSD", battSD)
            putBoolean("isConnected", isConnected)
            putString("unitName", resources.getString(unit.unitSuffix))
            // Comes from unit.distanceInUnit(1.0), so it follows whichever unit the last update
            // supplied.
            putDouble("unitsPerMile", unit.distanceInUnit(1.0))
            putDouble("unitsPerBatteryPercentage", unitsPerBatteryPercentage)
            putInt("unitDecimalPlaces", 1)
          })
          startActivity(batteryActivity)
        } else if (action == showPairing) {
          val displayPairingIntent = Intent(activity, com.rallatec.smartdrive.PairingActivity::class.java)
          startActivity(displayPairingIntent)
        }
      }
    }

    // One receiver is registered under two filters. The single unregisterReceiver call in onPause
    // removes both, because unregistering drops every filter of that receiver.
    activity.registerReceiver(br, IntentFilter(showBatteryLevels))
    activity.registerReceiver(br, IntentFilter(showPairing))
    mBroadcastReceiver = br

      // If the activity does not implement this interface, no updates arrive and the cached
      // defaults stay in use.
      if (activity is BatteryInfoProvider) {
          // Destructures BatteryInfo by position, so the order SD, PT, units per percent, unit,
          // connected must match that class's components. Errors are only printed and leave the
          // cache unchanged.
          activity.
          batteryLevels.subscribe({ (newBattSD, newBattPT, newUnitsPerBatteryPercentage, unit, isConnected) ->
              val intent = android.content.Intent("com.rallatec.smartdrive.logMessage")
              val bundle = android.os.Bundle()
              bundle.putString("type", "batteryLevel")
              battSD = newBattSD
              battPT = newBattPT
              this@BatteryFragment.unit = unit
              this@BatteryFragment.unitsPerBatteryPercentage = newUnitsPerBatteryPercentage
              this@BatteryFragment.isConnected = isConnected
              bundle.putDouble("batteryUsagePercentSD", newBattSD)
              bundle.putDouble("batteryUsagePercentPT", newBattPT)
              bundle.putBoolean("isConnected", isConnected)
              bundle.putDouble("unitsPerBatteryPercentage", newUnitsPerBatteryPercentage)
              intent.putExtras(bundle)
              activity.sendBroadcast(intent);
          }, { err:Throwable ->
            System.out.print("Battery levels got an error")
          }).let {
              // Stored under one key so onPause can clear it at the same time as it removes the
              // receiver.
              disposeSet.put("batteryLevels", it)
          }
      }

  }


    override fun onPause() {
    super.onPause()

    mBroadcastReceiver?.let {
      activity.unregisterReceiver(it)
    }

    disposeSet.clear()
  }

  companion object {
    val showBatteryLevels = "com.rallatec.smartdrive.showBatteryLevels"
    val showPairing = "com.rallatec.smartdrive.showPairing"
  }

}
