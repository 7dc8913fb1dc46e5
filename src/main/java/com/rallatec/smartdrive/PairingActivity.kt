package com.rallatec.smartdrive

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType

import rx.Subscription

import timber.log.Timber

/**
 * Guides the user through pairing the wristband, one PairingState at a time. Next and Back move
 * through the wristband's steps; the service reporting the wristband paired and connected
 * completes it.
 */
class PairingActivity : Activity() {
    private val steps = arrayOf(PairingState.WAITING_FOR_CONNECTION, PairingState.OPEN_SETTINGS,
            PairingState.SCROLL_TO_PAIRING, PairingState.SELECT_PAIRING)

    private var state = PairingState.WAITING_FOR_CONNECTION
    private var text: TextView? = null
    private var backButton: Button? = null
    private var nextButton: Button? = null
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)
        text = findViewById<TextView>(R.id.tutorialText)
        backButton = findViewById<Button>(R.id.pairing_back)
        nextButton = findViewById<Button>(R.id.pairing_next)
        backButton!!.setOnClickListener { show(steps[steps.indexOf(state) - 1]) }
        nextButton!!.setOnClickListener {
            when (state) {
                PairingState.BLUETOOTH_DISABLED ->
                    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
                PairingState.PAIRING_COMPLETE -> finish()
                else -> show(steps[steps.indexOf(state) + 1])
            }
        }
    }

    /**
     * Bluetooth is checked on every resume, so turning it on (or off) elsewhere moves the steps.
     * Bluetooth LE is there when the adapter, once on, can advertise the wristband service.
     */
    override fun onResume() {
        super.onResume()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        when {
            adapter?.isEnabled == false -> show(PairingState.BLUETOOTH_DISABLED)
            adapter?.bluetoothLeAdvertiser == null -> show(PairingState.UNSUPPORTED)
            else -> {
                show(if (state == PairingState.BLUETOOTH_DISABLED || state == PairingState.UNSUPPORTED) PairingState.WAITING_FOR_CONNECTION else state)
                // Pairing is asked again on each connection, since the service answers it once.
                val client = RxSmartDriveServiceType.getOrCreateSharedServiceClient(this)
                subscription = client.isConnected.filter { it }
                        .flatMap { client.isPaired.first() }
                        .filter { it }
                        .subscribe({ show(PairingState.PAIRING_COMPLETE) }, { Timber.e("Error: %s", it.toString()) })
            }
        }
    }

    override fun onPause() {
        super.onPause()
        subscription?.unsubscribe()
    }

    private fun show(newState: PairingState) {
        state = newState
        text!!.text = when (newState) {
            PairingState.UNSUPPORTED -> "This phone has no Bluetooth LE, so it cannot pair with the wristband."
            PairingState.BLUETOOTH_DISABLED -> "Bluetooth is turned off. Turn it on to pair with the wristband."
            PairingState.WAITING_FOR_CONNECTION -> "The phone is waiting for the wristband. Wake the wristband and keep it near the phone."
            PairingState.OPEN_SETTINGS -> "On the wristband, open Settings."
            PairingState.SCROLL_TO_PAIRING -> "Scroll down to Pairing."
            PairingState.SELECT_PAIRING -> "Select Pairing. The wristband then connects to the phone."
            PairingState.PAIRING_COMPLETE -> "The wristband is paired and connected."
        }
        nextButton!!.text = when (newState) {
            PairingState.BLUETOOTH_DISABLED -> "Turn On Bluetooth"
            PairingState.PAIRING_COMPLETE -> "Done"
            else -> "Next"
        }
        nextButton!!.visibility = if (newState == PairingState.UNSUPPORTED || newState == PairingState.SELECT_PAIRING) View.GONE else View.VISIBLE
        backButton!!.visibility = if (steps.indexOf(newState) > 0) View.VISIBLE else View.GONE
    }

    companion object {
        private val REQUEST_ENABLE_BLUETOOTH = 1
    }
}
