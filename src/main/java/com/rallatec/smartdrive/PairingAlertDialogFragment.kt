package com.rallatec.smartdrive

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.os.Bundle

import com.rallatec.smartdrive.hardware.BLEPushTrackerManager

import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject

import timber.log.Timber

/**
 * Asks the user to connect the wristband while waiting for a connection. A connection closes it
 * with SUCCESS, "Pair" gives NEEDS_PAIRING and "Continue" gives FAILURE.
 */
class PairingAlertDialogFragment : DialogFragment() {

    companion object {
        private val MESSAGE_KEY = "message"
        private val results = PublishSubject.create<PairingAlertResult>()

        /**
         * A PublishSubject replays nothing, so each result reaches only those listening when it
         * is given.
         */
        val pairingState: Observable<PairingAlertResult> = results

        /**
         * The first connection state decides: connected gives SUCCESS at once, a wristband never
         * paired gives NEEDS_PAIRING, otherwise the dialog shows until a connection arrives or
         * the user chooses.
         */
        fun ensureDeviceIsPaired(activity: Activity, fragmentManager: FragmentManager, message: String, isConnected: Observable<Boolean>) {
            isConnected.first().subscribe({ connected ->
                when {
                    connected -> results.onNext(PairingAlertResult.SUCCESS)
                    !BLEPushTrackerManager.hasPairedToWristband -> results.onNext(PairingAlertResult.NEEDS_PAIRING)
                    !activity.isFinishing -> PairingAlertDialogFragment().apply {
                        arguments = Bundle().apply { putString(MESSAGE_KEY, message) }
                        // Only a connection or a button closes it, so a result is always given.
                        isCancelable = false
                        this.isConnected = isConnected
                    }.show(fragmentManager, "PairingAlertDialog")
                }
            }, { Timber.e("Error: %s", it.toString()) })
        }
    }

    private var isConnected: Observable<Boolean>? = null
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscription = isConnected?.filter { it }?.first()?.subscribe { finishWith(PairingAlertResult.SUCCESS) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle("Connect Wristband")
                .setMessage(arguments.getString(MESSAGE_KEY))
                .setPositiveButton("Pair") { _, _ -> finishWith(PairingAlertResult.NEEDS_PAIRING) }
                .setNegativeButton("Continue") { _, _ -> finishWith(PairingAlertResult.FAILURE) }
                .create()
    }

    // Stops listening and closes the dialog if it shows, then gives the result.
    private fun finishWith(result: PairingAlertResult) {
        subscription?.unsubscribe()
        if (isAdded) dismissAllowingStateLoss()
        results.onNext(result)
    }
}
