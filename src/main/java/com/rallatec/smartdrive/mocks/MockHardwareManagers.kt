/*
 * Stands in for the real hardware managers by attaching to a shared mock service, merging its
 * packet streams into one event callback and forwarding its connection state to a second callback.
 * Starting the service stores it and subscribes. Assigning either of those callbacks re-runs the
 * subscription, so it takes effect once a service exists. Pairing is reported as true as soon as a
 * pairing callback is assigned, and settings updates report success immediately through a subject.
 */
package com.rallatec.smartdrive.mocks

import android.content.Context

import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.PushTrackerPacketControlMode
import com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType
import com.rallatec.smartdrive.hardware.PushTrackerPacketUnits
import com.rallatec.smartdrive.hardware.UpdateSettingsState
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.interfaces.SmartDriveManagersType

import rx.Observable
import rx.Subscription
import rx.lang.kotlin.PublishSubject

/**
 * [SmartDriveManagersType] implementation for mocking push tracker hardware.
 *
 * This object forwards hardware packets as they are received and does not do any throttling of its own.
 */
class MockHardwareManagers : SmartDriveManagersType {
    companion object {
        /**
         * Callers that use this shared instance share one service reference and one set of
         * subscriptions.
         */
        val defaultInstance = MockHardwareManagers()
    }

    private var service: RxSmartDriveServiceType? = null

    override var dataChangedCallback: (BLEEvent) -> Unit = {}
        set(value) {
            field = value
            // Has no effect until a service is set, because subscribeToDataChanges does nothing
            // while service is null.
            subscribeToDataChanges()
        }

    override var connectionStatusCallback: (Boolean) -> Unit = {}
        set(value) {
            field = value
            subscribeToDataChanges()
        }

    override var isPairedStatusCallback: (Boolean) -> Unit = {}
        set(value) {
            field = value
            // The new callback is called with true during the assignment itself, without waiting
            // for any hardware event.
            value.invoke(true)
        }

    override val isPushTrackerOtaInProgress: Boolean = false
    override val settingsUpdated: Observable<UpdateSettingsState>
        get() = _settingsUpdated
    private val _settingsUpdated = PublishSubject<UpdateSettingsState>()

    private var dataChangedCallbackSubscription: Subscription? = null
    private var connectionStatusCallbackSubscription: Subscription? = null

    private fun setService(value: RxSmartDriveServiceType?) {
        service = value
        subscribeToDataChanges()
    }

    /**
     * Earlier subscriptions are dropped before new ones are made, so repeated calls from the
     * callback setters and setService leave one active subscription per stream instead of
     * delivering events twice. The callbacks are read when each event arrives, so later
     * reassignments are also picked up.
     */
    private fun subscribeToDataChanges() {
        service?.let { service ->
            dataChangedCallbackSubscription?.unsubscribe()
            val versionInfo = service.versionInfo.map { it.bleEvent }
            val dailyInfo = service.dailyInfo.map { it.bleEvent }
            val journeyInfo = service.journeyInfo.map { it.bleEvent }
            val errorInfo = service.errorInfo.map { it.bleEvent }
            val setSettings = service.deviceState.map { it.bleEvent }
            // Each stream is first mapped to its bleEvent so that all five share the BLEEvent type
            // and can merge into one Observable.
            val packets = Observable.merge(versionInfo, dailyInfo, journeyInfo, errorInfo, setSettings)
            dataChangedCallbackSubscription = packets.subscribe { event ->
                dataChangedCallback.invoke(event)
            }

            connectionStatusCallbackSubscription?.unsubscribe()
            connectionStatusCallbackSubscription = service.isConnected.subscribe {
                connectionStatusCallback.invoke(it)
            }
        }
    }

    override fun startPushTrackerService(context: Context): Boolean {
        // Replaces any earlier service and resubscribes; the result is always true.
        setService(RxMockSmartDriveService.getOrCreateSharedServiceClient(context))
        return true
    }

    override fun cancelOtaUpdate(error: String?) {
        TODO("not implemented")
    }

    override fun startOta(context: Context, device: PushTrackerPacketOtaType, progress: (Float) -> Unit, completion: (String?) -> Unit) {
        TODO("not implemented")
    }

    override fun unpairPushTracker() {
    }

    override fun startJourney() {
    }

    override fun stopJourney() {
    }

    override fun pauseJourney() {
    }

    override fun updateSettings(controlMode: PushTrackerPacketControlMode, units: PushTrackerPacketUnits, ezMode: Boolean, tapSensitivity: Float, acceleration: Float, maxSpeed: Float) {
        // Every argument is ignored. Because a PublishSubject does not replay, only current
        // subscribers of settingsUpdated see this SUCCESS.
        _settingsUpdated.onNext(UpdateSettingsState.SUCCESS)
    }
}
