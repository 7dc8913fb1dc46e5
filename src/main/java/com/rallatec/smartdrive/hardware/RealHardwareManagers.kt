/*
 * Implements SmartDriveManagersType by passing each method call on to BLEPushTrackerManager. The
 * data and connection callbacks read and write straight through to the manager. The paired-status
 * callback is stored here instead. Each time it is assigned, it is called once with the manager's
 * current pairing flag. The companion object exposes one shared default instance.
 */
package com.rallatec.smartdrive.hardware

import android.content.Context
import com.rallatec.smartdrive.interfaces.SmartDriveManagersType
import rx.subjects.PublishSubject

class RealHardwareManagers: SmartDriveManagersType {
    override var dataChangedCallback: (BLEEvent) -> Unit
        get() = BLEPushTrackerManager.dataChangedCallback
        set(value) { BLEPushTrackerManager.dataChangedCallback = value }

    override var connectionStatusCallback: (Boolean) -> Unit
        get() = BLEPushTrackerManager.connectionStatusCallback
        set(value) { BLEPushTrackerManager.connectionStatusCallback = value }

    /**
     * Assigning a callback reports the current pairing state at once, so a new listener does not
     * wait for a change. The default callback does nothing.
     */
    override var isPairedStatusCallback: (Boolean) -> Unit = {}
        set(value) {
            field = value
            value(BLEPushTrackerManager.hasPairedToWristband)
        }

    /**
     * Read once when this instance is built, so it holds whatever subject the manager had at that
     * moment.
     */
    override val settingsUpdated: PublishSubject<UpdateSettingsState> = BLEPushTrackerManager.settingsUpdated

    override val isPushTrackerOtaInProgress: Boolean get() {
        return BLEPushTrackerManager.otaInProgress
    }

    override fun startPushTrackerService(context: Context): Boolean {
        return BLEPushTrackerManager.startService(context)
    }

    override fun unpairPushTracker() {
        BLEPushTrackerManager.unpair()
    }

    override fun startJourney() {
        BLEPushTrackerManager.startJourney()
    }

    override fun stopJourney() {
        BLEPushTrackerManager.stopJourney()
    }

    override fun pauseJourney() {
        BLEPushTrackerManager.pauseJourney()
    }

    override fun startOta(
        context: Context,
        device: PushTrackerPacketOtaType,
        progress: (Float) -> Unit,
        completion: (error: String?) -> Unit
    ) {
        BLEPushTrackerManager.startOta(context, device, progress, completion)
    }

    override fun cancelOtaUpdate(error: String?) {
        BLEPushTrackerManager.cancelOtaUpdate(error)
    }

    override fun updateSettings(
        controlMode: PushTrackerPacketControlMode,
        units: PushTrackerPacketUnits,
        ezMode: Boolean,
        tapSensitivity: Float,
        acceleration: Float,
        maxSpeed: Float
    ) {
        BLEPushTrackerManager.updateSettings(controlMode, units, ezMode, tapSensitivity, acceleration, maxSpeed)
    }

    companion object {
        val defaultInstance: RealHardwareManagers = RealHardwareManagers()
    }
}
