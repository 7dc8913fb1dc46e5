/*
 * Describes the hardware-facing manager for the PushTracker. Callers register callbacks for
 * connection, pairing and data events, start the service, and then issue settings, update, unpair
 * and journey commands. The companion picks a mock or a real implementation from a stored
 * preference.
 */
package com.rallatec.smartdrive.interfaces

import android.content.Context

import rx.Observable

interface SmartDriveManagersType {
    var connectionStatusCallback: (e: Boolean) -> Unit
    var isPairedStatusCallback: (e: Boolean) -> Unit
    var dataChangedCallback: (e: com.rallatec.smartdrive.hardware.BLEEvent) -> Unit

    val settingsUpdated: Observable<com.rallatec.smartdrive.hardware.UpdateSettingsState>
    val isPushTrackerOtaInProgress: Boolean

    fun startPushTrackerService(context: Context): Boolean
    fun startOta(context: Context,
                 device: com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType,
                 progress: (Float) -> Unit,
                 completion: (String?) -> Unit
    )
    fun cancelOtaUpdate(error: String?)
    fun updateSettings(controlMode: com.rallatec.smartdrive.hardware.PushTrackerPacketControlMode,
                       units: com.rallatec.smartdrive.hardware.PushTrackerPacketUnits,
                       ezMode: Boolean,
                       tapSensitivity: Float,
                       acceleration: Float,
                       maxSpeed: Float
    )
    fun unpairPushTracker()
    fun startJourney()
    fun pauseJourney()
    fun stopJourney()
    companion object {
        fun getOrCreateSharedManager(context:Context): SmartDriveManagersType {
            val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
            // The preference key comes from a string resource. When the flag is missing it
            // defaults to false, so the real hardware managers are used unless the flag was saved
            // as true.
            val useMock = prefs.getBoolean(context.getString(com.rallatec.smartdrive.R.string.useMockBluetoothService), false)
            return if (useMock)
                // Both branches return the chosen class's defaultInstance rather than building a
                // new manager.
                com.rallatec.smartdrive.mocks.MockHardwareManagers.defaultInstance
            else
                com.rallatec.smartdrive.hardware.RealHardwareManagers.defaultInstance
        }
    }
}
