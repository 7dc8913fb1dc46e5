package com.rallatec.smartdrive

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.rallatec.smartdrive.hardware.FirmwareUpdateController
import com.rallatec.smartdrive.hardware.FirmwareUpdateState
import com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType

import timber.log.Timber

/**
 * Retained dialog fragment that asks whether to start a firmware update
 */
class OtaAlertDialogFragment
/**
 * Constructor that captures the firmware update state in the arguments; the system restores the
 * fragment through the no-argument form, with the same arguments.
 */
(state:FirmwareUpdateState? = null) : DialogFragment() {

    init { state?.let { arguments = Bundle().apply { putParcelable("firmwareUpdateState", it) } } }
    val state: FirmwareUpdateState get() = arguments.getParcelable("firmwareUpdateState")!!

    // Fragment manager of the attached settings activity
    private var attachedFragmentManager: FragmentManager? = null

    /**
     * Handles creation of the retained fragment
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Allow fragment to be retained if configuration changes
        retainInstance = true
        // This is not cancelable, so back cannot close it and the user must choose OK,
        // Instructions or Cancel.
        this.isCancelable = false
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is destroyed on a configuration change.
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Links the parent activity to this fragment
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Capture the fragment manager on attach when activity is ready
        if (context is SettingsActivity){
            // This is captured only when attached to a SettingsActivity and stays null for any
            // other host.
            attachedFragmentManager = context.fragmentManager
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Create an alert dialog with OK, instructions and cancel buttons
        val alertDialog = AlertDialog.Builder(activity)
            .setTitle(newFirmwareAlertTitle())
            .setMessage(newFirmwareAlertMessage(state.currentDevice))
            .setPositiveButton("OK") { _,_ ->
                // Close the dialog and inform user that the update is starting
                // and place on screen what kind of firmware is updating

                Timber.i("Start OTA update for ${FirmwareUpdateController.getDeviceName(state.currentDevice)}")

                FirmwareUpdateController.showOtaInProgressAlert(activity.fragmentManager, state)
            }
            .setNeutralButton("Instructions") { _, _ ->
                // Provide button to link to mobile website instructions page.
                val browserIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.device-vendor.example/ota"))
                activity.startActivity(browserIntent)
            }
            .setNegativeButton("Cancel") { _,_ ->
                Timber.i("Declined OTA update for ${FirmwareUpdateController.getDeviceName(state.currentDevice)}")
                // Declining does not end the flow; the same state is handed on to the next device.
                nextDevice()
            }.create()

        // Disallow cancel when touching outside the alert box
        alertDialog.setCanceledOnTouchOutside(false)
        // The dialog is also made non-cancelable, so back and outside touches both leave it open.
        alertDialog.setCancelable(false)

        // Return the dialog
        return alertDialog
    }

    // useAlternateText switches the wording from "update found" to "check for updates".
    private fun newFirmwareAlertTitle() : String = if (state.useAlternateText) "Check for New Firmware?" else "New Firmware Found"

    private fun newFirmwareAlertMessage(device: PushTrackerPacketOtaType) : String {
        var additionalText = ""
        // The reset warning depends on state.currentDevice, not the device argument, and is shown
        // only for the PushTracker.
        if( state.currentDevice == PushTrackerPacketOtaType.PUSH_TRACKER){
            additionalText = "This will reset the SmartDrive Settings to factory default but you will be able to restore your settings after this update. "
        }
        return if ( state.useAlternateText) "Do you want to check for new firmware for the ${FirmwareUpdateController.getDeviceName(device)}? $additionalText" +
                "Updates may take several minutes."
        else "New firmware is available for the ${FirmwareUpdateController.getDeviceName(device)}. Do you want to update now ? $additionalText" +
                "Updates may take several minutes."
    }

    fun nextDevice() {
        // This uses this fragment's own manager, whereas the OK button uses the activity's
        // manager.
        FirmwareUpdateController.nextDevice(state, this.fragmentManager)
    }
}
