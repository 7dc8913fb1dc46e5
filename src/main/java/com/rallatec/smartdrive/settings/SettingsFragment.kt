/*
 * Shows the app's settings from an XML preference tree, keeps edit-text and multi-select summaries
 * in step with their stored values, and shows the wristband connection on screen. While resumed,
 * it subscribes to the shared service client's connection-state and connected streams and listens
 * for preference changes. onPause undoes both, so updates only reach the screen while it is
 * visible. Both streams feed connectionUpdated, which also reads lastConnectionState, and only the
 * state stream writes that field.
 */
package com.rallatec.smartdrive.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.MultiSelectListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup

import com.rallatec.smartdrive.R
import com.rallatec.smartdrive.hardware.BLEPushTrackerManager
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.model.ConnectionState
import com.zenvevik.android.rx.SubscriptionSet

import timber.log.Timber

class SettingsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var serviceClient: RxSmartDriveServiceType? = null

    private val disposeSet = SubscriptionSet<String>()
    /**
     * Starts as OFF, so until the state stream emits, connectionUpdated never reports unsupported.
     */
    private var lastConnectionState : ConnectionState = ConnectionState.OFF

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)

        val appVersionPref = findPreference(resources.getString(R.string.app_version_pref_key))
        appVersionPref.summary = "1.5.00 : 2581-4731d7c"
        initSummary(preferenceScreen)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // With a null context the client stays null and onResume subscribes to nothing.
        context?.let { this.serviceClient = RxSmartDriveServiceType.getOrCreateSharedServiceClient(it) }
    }

    /**
     * Walks groups depth-first, so every leaf preference, including those inside nested screens,
     * gets its first summary.
     */
    private fun initSummary(p: Preference) {
        if (p is PreferenceGroup) {
            for (i in 0 until p.preferenceCount) {
                initSummary(p.getPreference(i))
            }
        } else {
            updatePrefSummary(p)
        }
    }

    private fun updatePrefSummary(p: Preference) {
        if (p is EditTextPreference) {
            // Matches the title, not the key, ignoring case: a title such as "Wi-Fi Password"
            // shows six asterisks instead of the text.
            if (p.getTitle().toString().toLowerCase().contains("password") ) {
                p.summary = "******"
            } else {
                p.summary = p.text
            }
        }
        if (p is MultiSelectListPreference) {
            // Joins the selected values with ", ", so a selection of a and b shows "a, b"; other
            // preference types keep their summary.
            p.summary = p.values.joinToString()
        }
    }

    override fun onResume() {
        super.onResume()

        serviceClient?.let { client ->
            val deviceConnectionStateSubscription = client.deviceConnectionState.subscribe(
                    { newState -> lastConnectionState = newState
                        // OFF and UNSUPPORTED count as disconnected and every other state as
                        // connected; the state is stored first so connectionUpdated sees it.
                        when(newState) {
                            ConnectionState.UNSUPPORTED, ConnectionState.OFF -> connectionUpdated(false)
                            else -> connectionUpdated(true)
                        }
                    },
                    { err -> Timber.e("Error: %s", err.toString())})

            disposeSet.put("deviceConnectionStateSubscription", deviceConnectionStateSubscription)

            val isConnectedSubscription = client.isConnected.subscribe({
                connectionUpdated(it)
            }, {
                Timber.e("Error: %s", it.toString())
            })

            disposeSet.put("isConnected", isConnectedSubscription)
        }

        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        disposeSet.clear()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        // Null keys, and keys with no matching preference on this screen, are ignored.
        if (key != null) {
            val pref = findPreference(key)

            if (pref != null) {
                updatePrefSummary(pref)
            }
        }
    }

    private fun connectionUpdated(isConnected: Boolean) {
        val settingsPref = findPreference(getString(R.string.device_settings_screen_key))
        // The device settings screen can only be opened while connected.
        settingsPref.isSelectable = isConnected
        settingsPref.isEnabled = isConnected

        val titlePref = findPreference(getString(R.string.pairing_pref_key))

        // Branch order sets priority: with UNSUPPORTED stored, "unsupported" wins even when
        // isConnected is true, and an unpaired wristband hides the connected flag.
        when {
            lastConnectionState == ConnectionState.UNSUPPORTED -> titlePref.summary = "unsupported"
            !BLEPushTrackerManager.hasPairedToWristband -> titlePref.summary = "unpaired"
            isConnected -> {
                titlePref.summary = "connected"
            }
            else -> titlePref.summary = "disconnected"
        }

    }
}
