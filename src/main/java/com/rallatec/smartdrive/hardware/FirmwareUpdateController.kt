/*
 * Keeps one shared update state and steps through a queue of devices to update, one at a time.
 * startUpdate fills the state and calls nextDevice, which dequeues the first device as current and
 * shows an alert dialog for it. Later calls to nextDevice or showOtaInProgressAlert replace the
 * shared state with the one passed in. When the queue is empty or no fragment manager is given,
 * finish resets the state to idle defaults.
 */
package com.rallatec.smartdrive.hardware

import android.app.FragmentManager
import android.os.Bundle

import com.rallatec.smartdrive.OtaAlertDialogFragment
import com.rallatec.smartdrive.OtaProgressDialogFragment

import timber.log.Timber

object FirmwareUpdateController {
  private var state = FirmwareUpdateState(false, false, false, ArrayList<PushTrackerPacketOtaType>(), PushTrackerPacketOtaType.PUSH_TRACKER)

  fun startUpdate(fragmentManager: FragmentManager, devices: ArrayList<PushTrackerPacketOtaType>, forceUpdate: Boolean = false, useAlternateText: Boolean = false) {
    Timber.i("Updating firmware for device(s): $devices")

    // An empty list shows nothing and leaves the state as it was, without calling finish.
    if (devices.size != 0) {
      state.running = true
      state.forceUpdate = forceUpdate
      state.useAlternateText = useAlternateText
      // The caller's list is stored by reference, so nextDevice removes entries from that same
      // list.
      state.devices = devices
      nextDevice(state, fragmentManager)
    }
  }

  fun nextDevice(newState: FirmwareUpdateState, fragmentManager: FragmentManager?) {
    if (newState.devices.size != 0 && fragmentManager != null) {
      this.state = newState
      val otaDevice = state.devices.first()
      state.devices.remove(otaDevice)
      state.currentDevice = otaDevice
      // With a destroyed manager the device is still dequeued, but no dialog appears.
      if (!fragmentManager.isDestroyed)
        OtaAlertDialogFragment(state).show(fragmentManager, "FirmwareAlertDialog")
    } else {
      finish()
    }
  }

  fun showOtaInProgressAlert(fragmentManager: FragmentManager, state: FirmwareUpdateState) {
    this.state = state
    val progressDialog = OtaProgressDialogFragment()
    val args = Bundle()
    // The state reaches the progress dialog as a Parcelable argument under this key.
    args.putParcelable("firmwareUpdateState", state)
    progressDialog.arguments = args
    if (!fragmentManager.isDestroyed)
      progressDialog.show(fragmentManager, "OtaProgressDialogFragment")
  }

  fun finish() {
    this.state = FirmwareUpdateState(false, false, false, ArrayList<PushTrackerPacketOtaType>(), PushTrackerPacketOtaType.PUSH_TRACKER)
  }

  fun getDeviceName(device: PushTrackerPacketOtaType): String {
    return when (device) {
      PushTrackerPacketOtaType.SMARTDRIVE -> { "SmartDrive" }
      PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH -> { "SmartDrive Bluetooth" }
      PushTrackerPacketOtaType.PUSH_TRACKER -> { "Wristband" }
    }
  }
}
