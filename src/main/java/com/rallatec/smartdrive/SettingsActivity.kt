package com.rallatec.smartdrive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.rallatec.android.rx.RxServiceClient
import com.rallatec.smartdrive.hardware.FirmwareUpdateController
import com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.service.SmartDriveIntentService
import com.rallatec.smartdrive.settings.LicenseActivity
import com.rallatec.smartdrive.settings.SettingsFragment

import timber.log.Timber

/**
 * Hosts SettingsFragment. Leaving always returns RESULT_OK, so MainActivity compares the settings
 * with the device's and offers to send them.
 */
class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    /**
     * Runs the action of the ButtonPreference with this key in settings.xml.
     */
    fun handlePrefClick(button: Button, key: String?) {
        when (key) {
            "training_button" -> startActivity(Intent(this, TrainingFragmentActivity::class.java))
            "licenses_button" -> startActivity(Intent(this, LicenseActivity::class.java))
            "unpair_button" -> RxSmartDriveServiceType.getOrCreateSharedServiceClient(this).unpairPushTracker()
                    .subscribe({}, { Timber.e("Error: %s", it.toString()) })
            "firmware_button" -> FirmwareUpdateController.startUpdate(fragmentManager,
                    arrayListOf(PushTrackerPacketOtaType.SMARTDRIVE, PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH,
                            PushTrackerPacketOtaType.PUSH_TRACKER), true, true)
            "virtual_sd_connect_button" -> sendServiceCommand(SmartDriveIntentService.ACTION_CONNECT_TO_VIRTUAL_SD)
            "virtual_sd_disconnect_button" -> sendServiceCommand(SmartDriveIntentService.ACTION_DISCONNECT_FROM_VIRTUAL_SD)
        }
    }

    // The service answers these commands with nothing, so the request is only sent.
    private fun sendServiceCommand(action: String) {
        RxServiceClient(this) { Intent(it, SmartDriveIntentService::class.java) }
                .adaptIntentToObservable(action) { }.subscribe()
    }
}
