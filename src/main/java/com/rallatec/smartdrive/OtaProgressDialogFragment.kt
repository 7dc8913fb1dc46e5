/*
 * Shows a non-cancelable progress dialog that runs a firmware update for the device named in the
 * FirmwareUpdateState argument, then hands off to the next device. onCreateDialog builds one
 * shared progress observable and keeps it across dialog rebuilds, because the fragment is
 * retained. For the PushTracker this observable comes from the service client; for other devices
 * it wraps OtaCapableService.startOta. Each show of the dialog subscribes, and progress moves the
 * bar. Completion or an error without a message calls FirmwareUpdateController.nextDevice; an
 * error with a message shows an alert whose OK finishes the controller.
 */
package com.rallatec.smartdrive

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar

import com.rallatec.android.rx.model.ErrorWrapper
import com.rallatec.smartdrive.hardware.BLEPushTrackerManager
import com.rallatec.smartdrive.hardware.BLESmartDriveManager
import com.rallatec.smartdrive.hardware.FirmwareUpdateController
import com.rallatec.smartdrive.hardware.FirmwareUpdateState
import com.rallatec.smartdrive.hardware.OtaCapableService
import com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.model.OtaProgress
import com.rallatec.smartdrive.service.SmartDriveIntentService

import rx.Observable
import rx.Subscription

class OtaProgressDialogFragment : DialogFragment() {

    /**
     * Set in onCreateDialog before progressForCurrentState runs; that method and handleCancel
     * return early while it is null.
     */
    private var serviceClient: RxSmartDriveServiceType? = null
    /**
     * Set only when attached to a SettingsActivity; otherwise nextDevice passes null.
     */
    private var attachedFragmentManager: FragmentManager? = null
    /**
     * Recorded only for non-PushTracker devices, so handleCancel can check otaInProgress and
     * cancel through the same service.
     */
    private var otaService: OtaCapableService? = null

    var state: FirmwareUpdateState? = null
    /**
     * Used to post the failure alert and nextDevice so they run after the current callback
     * returns.
     */
    val handler = Handler()
    // The update runs once for this retained fragment; each dialog it builds follows the same run.
    private var otaProgress: Observable<OtaProgress>? = null
    /**
     * Replaced on each show and released in onDestroy.
     */
    private var otaSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must hold "firmwareUpdateState"; if the key is missing, state stays null,
        // no progress observable is built and the message shows the error text.
        this.state = arguments.getParcelable("firmwareUpdateState")
        // Retaining keeps otaProgress and otaSubscription through configuration changes, so only
        // the dialog is rebuilt.
        retainInstance = true
        isCancelable = false
    }

    override fun onDestroyView() {
        // Clearing the dismiss message stops the teardown of the old dialog from dismissing the
        // retained fragment on a configuration change.
        if (dialog != null && retainInstance) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        when (context) {
            is SettingsActivity -> {
                attachedFragmentManager = context.fragmentManager
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        serviceClient = RxSmartDriveServiceType.getOrCreateSharedServiceClient(activity)

        // On a rebuild otaProgress already exists, so the running update is reused instead of
        // started again; share() lets several subscribers follow one upstream.
        val otaProgressObservable = otaProgress ?: progressForCurrentState()?.share()
        otaProgress = otaProgressObservable

        val view = activity.layoutInflater.inflate(R.layout.ota_progress_dialog, null)
        val progressBar = view.findViewById<View>(R.id.otaProgressBar) as ProgressBar

        val alertDialog = AlertDialog.Builder(activity)
                .setTitle(updatingFirmwareAlertTitle())
                .setMessage(updatingFirmwareAlertMessage(state?.currentDevice))
                .setNegativeButton("Cancel") { dialog, which ->
                    handleCancel()
                }
                .setView(view)
                .create()

        alertDialog.setCanceledOnTouchOutside(false)
        // Together with isCancelable = false, back presses and outside taps cannot close the
        // dialog; only Cancel, an error or completion end it.
        alertDialog.setCancelable(false)

        // The non-PushTracker observable calls startOta only on its first subscribe, so that
        // update begins once the dialog is shown. A later show joins the run before the earlier
        // subscription is dropped, so the run goes on.
        alertDialog.setOnShowListener { dialog ->
            val previous = otaSubscription
            otaSubscription = otaProgressObservable?.subscribe(
                    {
                        val (progress) = it
                        // The progress is a fraction, so 0.42 sets the bar to 42.
                        progressBar.progress = (progress * 100).toInt()
                    },
                    { error ->
                        alertDialog.dismiss()

                        // A null message is treated like completion and moves on, but without
                        // posting.
                        val message = error.message
                        if (message != null) {
                            handler.post {
                                showErrorMessage("Failed to Update", message)
                            }
                        }
                        else {
                            nextDevice()
                        }
                    },
                    {
                        alertDialog.dismiss()
                        handler.post {
                            nextDevice()
                        }
                    }
            )
            // The old subscription is dropped only after the new one is in place, so share() never
            // falls to zero subscribers and restarts the upstream.
            previous?.unsubscribe()
        }

        return alertDialog
    }

    override fun onDestroy() {
        // Only the fragment's final destruction releases the subscription, and with it the last
        // subscriber to the shared run.
        otaSubscription?.unsubscribe()
        super.onDestroy()
    }

    private fun handleCancel() {
        val state = this.state ?: return
        val serviceClient = this.serviceClient ?: return

        if (state.currentDevice == PushTrackerPacketOtaType.PUSH_TRACKER) {
            // Subscribes and at once unsubscribes; no result of the cancel is observed here.
            serviceClient.cancelPushTrackerOta().subscribe().unsubscribe()
        }
        else {
            // If no update is running on the service, Cancel just advances to the next device.
            if (otaService?.otaInProgress == true) {
                otaService?.cancelOtaUpdate(null)
            }
            else {
                nextDevice()
            }
        }
    }

    /**
     * Returns null when state or serviceClient is missing, which leaves the bar without progress
     * events.
     */
    private fun progressForCurrentState(): Observable<OtaProgress>? {
        val state = this.state ?: return null
        val serviceClient = this.serviceClient ?: return null

        return if (state.currentDevice == PushTrackerPacketOtaType.PUSH_TRACKER) {
            serviceClient.startPushTrackerOta()
        } else {
            val otaService = otaServiceForDevice(state.currentDevice)
            otaService.apply {
                // forceUpdate is set on the manager object before startOta is called on it.
                forceUpdate = state.forceUpdate
            }
            this.otaService = otaService
            // Cold observable: startOta runs on subscription, and the share() in onCreateDialog
            // keeps it to one run while subscribers remain.
            Observable.create<OtaProgress> { observer ->
                otaService.startOta(activity, state.currentDevice,
                        { amt -> observer.onNext(OtaProgress(amt))}, { errorMessage ->
                    if (errorMessage != null) {
                        // A non-null message from startOta's callback becomes an ErrorWrapper with
                        // the PushTracker OTA error code; null means success.
                        observer.onError(ErrorWrapper(errorMessage, SmartDriveIntentService.ERROR_PUSH_TRACKER_OTA))
                    }
                    else {
                        observer.onCompleted()
                    }
                })
            }
        }
    }

    private fun updatingFirmwareAlertTitle(): String = "Updating Firmware"

    private fun updatingFirmwareAlertMessage(device: PushTrackerPacketOtaType?): String {
        // Falls back to the error text when either the device or state is null.
        return if (device != null) {
            state?.let {
                if (it.useAlternateText) {
                    "Checking for new firmware and uploading firmware to the ${FirmwareUpdateController.getDeviceName(device)}. Please do not leave the app until this is finished."
                } else {
                    "Now uploading firmware to the ${FirmwareUpdateController.getDeviceName(device)}. Please do not leave the app until this is finished."
                }
            } ?: run {
                "Programmer Error: No firmware update state"
            }
        } else {
            "Programmer Error: No firmware update state"
        }
    }

    private fun showErrorMessage(title: String, message: String) {
        AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, { _, _ ->
                    FirmwareUpdateController.finish()
                })
                .show()
    }

    private fun otaServiceForDevice(device: PushTrackerPacketOtaType): OtaCapableService {
        return when (device) {
            // Every other device type uses BLESmartDriveManager.
            PushTrackerPacketOtaType.PUSH_TRACKER -> BLEPushTrackerManager
            else -> BLESmartDriveManager
        }
    }

    private fun nextDevice() {
        // Does nothing when state is null.
        state?.let {
            FirmwareUpdateController.nextDevice(it, attachedFragmentManager)
        }
    }
}
