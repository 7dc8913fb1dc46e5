/*
 * Answers app requests about SmartDrive hardware over Bluetooth by routing each action in
 * handleServiceMessage to a handler that either registers the caller's ResultReceiver with an
 * RxIntentServiceHelper or drives the shared hardware manager. Hardware events come back through
 * the dataChangedCallback installed by ensureHaveAttachedToService, and handleBleEvent turns each
 * packet into a model value pushed into the matching helper. Journey recording shares
 * currentJourney, journeyInfo, currentLocation and waitingForLastJourneyPacket between the
 * start/stop/pause handlers, the location subscription and updateJourney, which merges them and
 * emits the journey. onCreate must set hardwareManagers first, because every handler reaches the
 * hardware through it with a safe call and does nothing when it is null.
 */
package com.rallatec.smartdrive.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.preference.PreferenceManager

import com.rallatec.android.rx.RxIntentServiceHelper
import com.rallatec.android.rx.interfaces.RxLocationServiceType
import com.rallatec.android.rx.model.ErrorWrapper
import com.rallatec.android.rx.model.Location
import com.rallatec.android.rx.service.RxService
import com.rallatec.smartdrive.R
import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.BluetoothState
import com.rallatec.smartdrive.hardware.DailyInfoPacket
import com.rallatec.smartdrive.hardware.DataPacket
import com.rallatec.smartdrive.hardware.ErrorInfoPacket
import com.rallatec.smartdrive.hardware.JourneyInfoPacket
import com.rallatec.smartdrive.hardware.MotorDistancePacket
import com.rallatec.smartdrive.hardware.PushTrackerPacketDataType
import com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType
import com.rallatec.smartdrive.hardware.SetSettingsPacket
import com.rallatec.smartdrive.hardware.UpdateSettingsState
import com.rallatec.smartdrive.hardware.VersionInfoPacket
import com.rallatec.smartdrive.interfaces.SmartDriveManagersType
import com.rallatec.smartdrive.model.ConnectionState
import com.rallatec.smartdrive.model.DailyInfo
import com.rallatec.smartdrive.model.DeviceState
import com.rallatec.smartdrive.model.ErrorInfo
import com.rallatec.smartdrive.model.Journey
import com.rallatec.smartdrive.model.JourneyInfo
import com.rallatec.smartdrive.model.MotorDistance
import com.rallatec.smartdrive.model.OtaProgress
import com.rallatec.smartdrive.model.VersionInfo
import com.rallatec.smartdrive.model.deviceState
import com.rallatec.smartdrive.model.toDailyInfo
import com.rallatec.smartdrive.model.toErrorInfo
import com.rallatec.smartdrive.model.toJourneyInfo

import java.util.concurrent.TimeUnit

import org.joda.time.DateTime

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * A service that handles requests for data from the SmartDrive hardware over bluetooth. The response is reported
 * back to the main app over a provided ResultReceiver which is passed in via the Intent.
 */
class SmartDriveIntentService : RxService("SmartDriveIntentService") {

    /*package*/ companion object {
        // in
        val ACTION_IS_CONNECTED = "com.rallatec.smartdrive.android_service.action.IS_CONNECTED"
        val ACTION_IS_PAIRED = "com.rallatec.smartdrive.android_service.action.IS_PAIRED"
        val ACTION_GET_DEVICE_CONNECTION_STATE = "com.rallatec.smartdrive.android_service.action.GET_DEVICE_CONNECTION_STATE"
        val ACTION_GET_DEVICE_STATE = "com.rallatec.smartdrive.android_service.action.GET_DEVICE_STATE"
        val ACTION_SET_DEVICE_SETTINGS = "com.rallatec.smartdrive.android_service.action.ACTION_SET_DEVICE_SETTINGS"

        val ACTION_GET_MOTOR_DISTANCE = "com.rallatec.smartdrive.android_service.action.ACTION_GET_MOTOR_DISTANCE"
        val ACTION_GET_VERSION_INFO = "com.rallatec.smartdrive.android_service.action.ACTION_GET_VERSION_INFO"
        val ACTION_GET_DAILY_INFO = "com.rallatec.smartdrive.android_service.action.ACTION_GET_DAILY_INFO"
        val ACTION_GET_JOURNEY_INFO = "com.rallatec.smartdrive.android_service.action.ACTION_GET_JOURNEY_INFO"
        val ACTION_GET_JOURNEY = "com.rallatec.smartdrive.android_service.action.ACTION_GET_JOURNEY"
        val ACTION_GET_ERROR_INFO = "com.rallatec.smartdrive.android_service.action.ACTION_GET_ERROR_INFO"
        val ACTION_START_PUSH_TRACKER_OTA = "com.rallatec.smartdrive.android_service.action.ACTION_START_PUSH_TRACKER_OTA"
        val ACTION_CANCEL_PUSH_TRACKER_OTA = "com.rallatec.smartdrive.android_service.action.ACTION_CANCEL_PUSH_TRACKER_OTA"
        val ACTION_UNPAIR_PUSH_TRACKER = "com.rallatec.smartdrive.android_service.action.ACTION_UNPAIR_PUSH_TRACKER"

        val ACTION_START_JOURNEY = "com.rallatec.smartdrive.android_service.action.ACTION_START_JOURNEY"
        val ACTION_STOP_JOURNEY = "com.rallatec.smartdrive.android_service.action.ACTION_STOP_JOURNEY"
        val ACTION_PAUSE_JOURNEY = "com.rallatec.smartdrive.android_service.action.ACTION_PAUSE_JOURNEY"
        val ACTION_UNPAUSE_JOURNEY = "com.rallatec.smartdrive.android_service.action.ACTION_UNPAUSE_JOURNEY"

        /**
         * These two actions are answered before the receiver check, so they work with no
         * ResultReceiver. They only toggle a preference and never attach to the hardware service.
         */
        val ACTION_CONNECT_TO_VIRTUAL_SD = "com.rallatec.smartdrive.android_service.action.ACTION_CONNECT_TO_VIRTUAL_SD"
        val ACTION_DISCONNECT_FROM_VIRTUAL_SD = "com.rallatec.smartdrive.android_service.action.ACTION_DISCONNECT_FROM_VIRTUAL_SD"

        /**
         * Bundle key for ACTION_SET_DEVICE_SETTINGS. handleServiceMessage reads it as a
         * DeviceState parcelable.
         */
        val EXTRA_DEVICE_SETTINGS_PARAM = "com.rallatec.smartdrive.android_service.extra.DEVICE_SETTINGS_PARAM"

        // out
        val RESULT_IS_CONNECTED = "com.rallatec.smartdrive.android_service.result.IS_CONNECTED"
        val RESULT_IS_PAIRED = "com.rallatec.smartdrive.android_service.result.IS_PAIRED"
        val RESULT_DEVICE_CONNECTION_STATE = "com.rallatec.smartdrive.android_service.result.DEVICE_CONNECTION_STATE"
        val RESULT_DEVICE_STATE = "com.rallatec.smartdrive.android_service.result.DEVICE_STATE"

        val RESULT_MOTOR_DISTANCE = "com.rallatec.smartdrive.android_service.result.RESULT_MOTOR_DISTANCE"
        val RESULT_VERSION_INFO = "com.rallatec.smartdrive.android_service.result.RESULT_VERSION_INFO"
        val RESULT_DAILY_INFO = "com.rallatec.smartdrive.android_service.result.RESULT_DAILY_INFO"
        val RESULT_JOURNEY_INFO = "com.rallatec.smartdrive.android_service.result.RESULT_JOURNEY_INFO"
        val RESULT_JOURNEY = "com.rallatec.smartdrive.android_service.result.RESULT_JOURNEY"
        val RESULT_OTA_PROGRESS = "com.rallatec.smartdrive.android_service.result.RESULT_OTA_PROGRESS"
        val RESULT_UPDATE_SETTINGS = "com.rallatec.smartdrive.android_service.result.RESULT_UPDATE_SETTINGS"
        val RESULT_ERROR_INFO = "com.rallatec.smartdrive.android_service.result.RESULT_ERROR_INFO"

        // out of band errors
        val ERROR_PUSH_TRACKER_OTA = "com.rallatec.smartdrive.android_service.error.PUSHTRACKER_OTA_ERROR"
        val ERROR_UPDATE_SETTINGS = "com.rallatec.smartdrive.android_service.error.UPDATE_SETTINGS_ERROR"
    }

    /*package*/ val deviceStateHelper = RxIntentServiceHelper<DeviceState,ErrorWrapper>(RESULT_DEVICE_STATE)
    /*package*/ val deviceConnectionStateHelper = RxIntentServiceHelper<ConnectionState,ErrorWrapper>(RESULT_DEVICE_CONNECTION_STATE)
    /*package*/ val motorDistanceHelper = RxIntentServiceHelper<MotorDistance,ErrorWrapper>(RESULT_MOTOR_DISTANCE)
    /*package*/ val versionInfoHelper = RxIntentServiceHelper<VersionInfo,ErrorWrapper>(RESULT_VERSION_INFO)
    /*package*/ val dailyInfoHelper = RxIntentServiceHelper<DailyInfo,ErrorWrapper>(RESULT_DAILY_INFO)
    /*package*/ val journeyInfoHelper = RxIntentServiceHelper<JourneyInfo,ErrorWrapper>(RESULT_JOURNEY_INFO)
    /*package*/ val journeyHelper = RxIntentServiceHelper<Journey,ErrorWrapper>(RESULT_JOURNEY)
    /*package*/ val pushTrackerOtaHelper = RxIntentServiceHelper<OtaProgress,ErrorWrapper>(RESULT_OTA_PROGRESS)
    /*package*/ val updateSettingsHelper = RxIntentServiceHelper<Bundle,ErrorWrapper>(RESULT_UPDATE_SETTINGS)
    /*package*/ val errorInfoHelper = RxIntentServiceHelper<ErrorInfo,ErrorWrapper>(RESULT_ERROR_INFO)

    /*package*/ var hardwareManagers: SmartDriveManagersType? = null
    /*package*/ var haveAttachedToService = false

    /*package*/ var journeyInfo: JourneyInfo? = null
    /*package*/ var locationSubscription: Subscription? = null
    /**
     * Listener on managers.settingsUpdated for the most recent setDeviceSettings call. It is not
     * cleared after success or failure, only replaced by the next request.
     */
    private var settingsUpdatedSubscription: Subscription? = null
    /*package*/ var currentLocation: Location? = null
    /*package*/ var currentJourney: Journey? = null
    /*package*/ var waitingForLastJourneyPacket = false

    override fun onCreate() {
        super.onCreate()
        // The manager is shared, so state set on it, such as the status callbacks, is seen by
        // every user of that instance.
        hardwareManagers = SmartDriveManagersType.getOrCreateSharedManager(this)
    }

    override fun handleServiceMessage(bundle: Bundle, id: String, action: String, receiver: ResultReceiver?): Subscription {
        val quickResult =
            when (action) {
                ACTION_CONNECT_TO_VIRTUAL_SD -> {
                    ensureHaveAttachedToVirtualService(true)
                    nopSubscription()
                }

                ACTION_DISCONNECT_FROM_VIRTUAL_SD -> {
                    ensureHaveAttachedToVirtualService(false)
                    nopSubscription()
                }

                else -> null
            }
        // Quick actions return here, before the also block, so they never trigger
        // ensureHaveAttachedToService.
        if (quickResult != null) return quickResult
        // Without a receiver, every other action is dropped, and the attach step below is skipped
        // as well.
        if (receiver == null) return nopSubscription()
        return when (action) {
            ACTION_IS_CONNECTED -> handleActionIsConnected(receiver)

            ACTION_IS_PAIRED -> handleActionIsPaired(receiver)

            // The helper's subscription for this receiver is returned right away. Values reach it
            // later, when handleBleEvent calls newValue on the same helper.
            ACTION_GET_DEVICE_CONNECTION_STATE -> deviceConnectionStateHelper.newReceiver(receiver)

            ACTION_GET_DEVICE_STATE -> deviceStateHelper.newReceiver(receiver)

            ACTION_GET_MOTOR_DISTANCE -> motorDistanceHelper.newReceiver(receiver)

            ACTION_GET_VERSION_INFO -> versionInfoHelper.newReceiver(receiver)

            ACTION_GET_DAILY_INFO -> dailyInfoHelper.newReceiver(receiver)

            ACTION_GET_JOURNEY_INFO -> journeyInfoHelper.newReceiver(receiver)

            ACTION_GET_JOURNEY -> journeyHelper.newReceiver(receiver)

            ACTION_GET_ERROR_INFO -> errorInfoHelper.newReceiver(receiver)

            ACTION_SET_DEVICE_SETTINGS -> {
                // The extra must hold a DeviceState, because setDeviceSettings takes a non-null
                // DeviceState.
                val settings = bundle.getParcelable<DeviceState>(EXTRA_DEVICE_SETTINGS_PARAM)
                setDeviceSettings(settings, receiver)
            }

            ACTION_START_PUSH_TRACKER_OTA -> handleActionStartPushTrackerOta(receiver)

            // No reply is sent for a cancel. Any outcome reaches clients only through the OTA
            // helper that handleActionStartPushTrackerOta registered them with.
            ACTION_CANCEL_PUSH_TRACKER_OTA -> {
                handleActionCancelPushTrackerOta()
                nopSubscription()
            }

            ACTION_UNPAIR_PUSH_TRACKER -> {
                handleActionUnpairPushTracker(receiver)
                nopSubscription()
            }

            ACTION_START_JOURNEY -> {
                handleStartJourney(receiver)
                nopSubscription()
            }

            ACTION_STOP_JOURNEY -> {
                handleStopJourney(receiver)
                nopSubscription()
            }

            ACTION_PAUSE_JOURNEY -> {
                handlePauseJourney(receiver)
                nopSubscription()
            }

            ACTION_UNPAUSE_JOURNEY -> {
                handleUnpauseJourney(receiver)
                nopSubscription()
            }

            else -> nopSubscription()

        }.also {
            // Runs after the handler has built its result. On the first message the handler
            // therefore talks to the manager before dataChangedCallback is installed.
            ensureHaveAttachedToService()
        }
    }

    override fun stopService(service: Intent?): Boolean {
        // disposeSet is keyed by the intent action here. A null intent skips the removal but still
        // reaches the platform stopService.
        if (service != null) disposeSet.remove(service.action)
        return super.stopService(service)
    }

    fun generateFakeDataForDays(pastDays: Int) {
        // Waits 3 seconds, then ticks every second with 0, 1, 2 and so on. Each tick becomes the
        // number of days in the past, so pastDays 2 gives data for 0, 1 and 2 days ago at 3, 4 and
        // 5 seconds.
        Observable.timer(3,1, TimeUnit.SECONDS)
            .flatMap {
                // Later ticks are mapped to empty rather than ending the stream, so the timer
                // keeps running but adds nothing.
                if (it > pastDays) {
                    Observable.empty()
                } else {
                    Observable.just(it)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                addRandomDataPoint(0, it.toInt())
            }
    }

    /**
     * index is read only when daysInThePast is null. Index 4 gives today, and index 3 gives a
     * random 0 to 7 days ago.
     */
    fun addRandomDataPoint(index: Long, daysInThePast: Int? = null) {
        val daysAgo = if (daysInThePast != null) {
            daysInThePast
        } else if (index % 2 == 0L) {
            0
        } else {
            (Math.random() * 8).toInt()
        }
        val dateTime = DateTime().minusDays(daysAgo)
        // Distance is 0 to 11 and PushTracker battery is 0 to 99, both whole numbers because toInt
        // truncates.
        val distanceValue = (Math.random() * 12).toInt()
        val ptBatteryValue = (Math.random() * 100).toInt()
        // For past days the SmartDrive battery use follows distance: distance 7 gives 7 / .07 = 100,
        // scaled by 0.5 to 1.5, so 50 to 149. For today it is independent, 0 to 99.
        val sdBatteryValue = if (daysAgo > 0) ((0.5 + Math.random()) * (distanceValue / .07)).toInt() else (Math.random() * 100).toInt()

        // The event is wrapped with BluetoothState.ON, so besides daily info it also pushes an ON
        // connection state to clients.
        val randomEvent = BLEEvent(BluetoothState.ON,
            DailyInfoPacket(dateTime.year, dateTime.monthOfYear, dateTime.dayOfMonth,
            (Math.random() * 200).toInt(),
            (Math.random() * 200).toInt(),
            (Math.random() * 2000).toInt(),
            (Math.random() * 2000).toInt(),
            distanceValue,
            (Math.random() * 5).toInt(),
            ptBatteryValue,
            sdBatteryValue))

        // Uses the same path as real hardware events. It takes the DAILY_INFO branch only if the
        // packet reports that subtype.
        handleBleEvent(randomEvent)
    }
    /**
     * Sends the given settings to the hardware and reports the outcome of the update to the receiver.
     *
     * @param settings   the settings to apply
     * @param receiver   receives the result of the update
     */
    private fun setDeviceSettings(settings: DeviceState, receiver: ResultReceiver): Subscription {
        // The receiver is registered before the listener and the update request, so a quick
        // SUCCESS or FAILURE has somewhere to go. If hardwareManagers is null, it is registered
        // but never answered.
        val outgoingSubscription = updateSettingsHelper.newReceiver(receiver)
        hardwareManagers?.let { managers ->
            // Only the latest request listens, so an earlier one cannot answer again.
            settingsUpdatedSubscription?.unsubscribe()
            // SUCCESS completes the helper and FAILURE fails it with ERROR_UPDATE_SETTINGS. Every
            // other UpdateSettingsState is ignored, so those states wait for a later value.
            settingsUpdatedSubscription = managers.settingsUpdated?.subscribe { value ->
                when (value) {
                    UpdateSettingsState.SUCCESS -> {
                        updateSettingsHelper.onCompleted()
                    }
                    UpdateSettingsState.FAILURE -> {
                        updateSettingsHelper.onError(ErrorWrapper("Settings update failed. Please try again.", ERROR_UPDATE_SETTINGS))
                    }
                    else -> {
                    }
                }
            }
        }
        hardwareManagers?.run {
            // The three mode values are whole percentages sent as fractions, so a
            // tapSensitivityMode of 50 is sent as 0.5f.
            updateSettings(settings.controlMode.packetControlMode,
                            settings.unitMode.packetUnitMode,
                            settings.ezMode,
                            settings.tapSensitivityMode / 100.0f,
                            settings.accelerationMode / 100.0f,
                            settings.maxSpeedMode / 100.0f)
        }
        // Only the helper's subscription is returned. Unsubscribing it leaves
        // settingsUpdatedSubscription in place until the next settings request.
        return outgoingSubscription
    }

    /*package*/ fun handleBleEvent(event: BLEEvent) {
        Timber.i("Received event $event")
        // Runs for every event, even one with no packet. A missing Bluetooth state is reported as
        // ADVERTISEMENT_NOT_SUPPORTED.
        deviceConnectionStateHelper.newValue(ConnectionState.create(event.bluetoothState ?: BluetoothState.ADVERTISEMENT_NOT_SUPPORTED))
        event.packet?.let { packet ->
            if (packet is DataPacket) {
                // Dispatch is by subtype, then by class. A packet whose class does not match its
                // subtype is dropped without any output.
                when (packet.subtype) {
                    PushTrackerPacketDataType.MOTOR_DISTANCE -> {
                        if (packet is MotorDistancePacket) {
                            val motorDistance = MotorDistance(packet)
                            motorDistanceHelper.newValue(motorDistance)
                        }
                    }
                    PushTrackerPacketDataType.VERSION_INFO -> {
                        if (packet is VersionInfoPacket) {
                            val versionInfoModel = VersionInfo(packet)
                            versionInfoHelper.newValue(versionInfoModel)
                        }
                    }
                    PushTrackerPacketDataType.DAILY_INFO -> {
                        if (packet is DailyInfoPacket) {
                            val dailyInfo = packet.toDailyInfo()
                            dailyInfoHelper.newValue(dailyInfo)
                        }
                    }
                    PushTrackerPacketDataType.JOURNEY_INFO -> {
                        if (packet is JourneyInfoPacket) {
                            val journeyInfo = packet.toJourneyInfo()
                            // Stored on the service before updateJourney so that the merge there
                            // sees this packet's info.
                            this.journeyInfo = journeyInfo
                            journeyInfoHelper.newValue(journeyInfo)
                            updateJourney()
                        }
                    }
                    PushTrackerPacketDataType.ERROR_INFO -> {
                        if (packet is ErrorInfoPacket) {
                            val errorInfo = packet.toErrorInfo()
                            errorInfoHelper.newValue(errorInfo)
                        }
                    }
                    else -> {
                    }
                }
            }
            // Checked outside the DataPacket branch, so settings packets are handled whatever
            // their data subtype.
            if (packet is SetSettingsPacket)
            {
                // Fractions scale back to percent and round, so 0.5 gives 50 and 0.53f
                // (52.999996) gives 53.
                deviceStateHelper.newValue(packet.deviceState)
            }
        }
    }

    private fun updateJourney() {
        Timber.i("Update journey")
        // Fields are copied to locals so null checks and smart casts hold while the journey is
        // rebuilt.
        val loc = currentLocation
        var journey = currentJourney
        if (journey != null) {
            // Info and location are merged only while mapping, or once after a stop. Otherwise the
            // stored journey is emitted unchanged.
            if (journey.isMapping || waitingForLastJourneyPacket) {
                // Cleared on first use, so only the first update after handleStopJourney gets the
                // extra merge.
                waitingForLastJourneyPacket = false
                val journeyInfo = this.journeyInfo
                // Rebuilt only when the info has changed, so repeated identical packets do not
                // create new journey objects.
                if (journeyInfo != null && journeyInfo != journey.journeyInfo) {
                    journey = journey.journeyWithInfo(journeyInfo)
                }
                // A location equal to the last one recorded is not added again, so re-emits caused
                // by journey info packets do not duplicate points.
                if (loc != null && loc != journey.lastLocation()) {
                    journey = journey.addLocation(loc)
                }
                currentJourney = journey
            }
            // Emits on every call while a journey exists, including when nothing changed. When
            // there is no journey, nothing is emitted.
            journeyHelper.newValue(journey)
        }
    }


    private fun ensureHaveAttachedToVirtualService(attached: Boolean)
    {
        // Writes the choice under a key taken from a string resource. apply saves it
        // asynchronously, and nothing in this class reads the flag back.
        val preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        val editor = preferences.edit()
        editor.putBoolean(getString(R.string.useMockBluetoothService), attached)
        editor.apply()
    }

    private fun ensureHaveAttachedToService() {
        if (!haveAttachedToService) {
            val startedService = hardwareManagers?.run {
                // The callback is set before the service starts, so early events are not missed.
                // If the start returns false or there is no manager, the flag stays false and the
                // next message tries again.
                dataChangedCallback = { event -> handleBleEvent(event) }
                startPushTrackerService(this@SmartDriveIntentService)
            } ?: false

            if (startedService)
            {
                haveAttachedToService = true
            }
        }
    }

    /**
     * Handle action IsPairedAction in the provided background thread with the provided
     * parameters.
     *
     * @param receiver for action IsPairedAction
     */
    private fun handleActionIsPaired(receiver: ResultReceiver): Subscription {
        var activeReceiver: ResultReceiver? = receiver
        hardwareManagers?.run {
            // Assigning replaces whatever callback an earlier IS_PAIRED request set, so only the
            // newest receiver can be reached through it. It may fire many times, each time with
            // RESULT_OK and a boolean.
            isPairedStatusCallback = { isPaired: Boolean ->
                val bundle = Bundle().apply {
                    putBoolean(RESULT_IS_PAIRED, isPaired)
                }
                if (activeReceiver != null) activeReceiver?.send(Activity.RESULT_OK, bundle)
            }
        }
        // Unsubscribing only clears the captured receiver. The callback stays installed on the
        // manager and sends nothing from then on.
        return object : Subscription {
            var unsubscribed = false

            override fun isUnsubscribed(): Boolean {
                return unsubscribed
            }

            override fun unsubscribe() {
                unsubscribed = true
                activeReceiver = null
            }
        }
    }

    /**
     * Handle action IsConnectedAction in the provided background thread with the provided
     * parameters.
     *
     * @param receiver for action IsConnectedAction
     */
    private fun handleActionIsConnected(receiver: ResultReceiver): Subscription {
        var activeReceiver: ResultReceiver? = receiver
        hardwareManagers?.run {
            // Works like handleActionIsPaired, but with connectionStatusCallback and
            // RESULT_IS_CONNECTED. A later IS_CONNECTED request takes over this callback.
            connectionStatusCallback = { isConnected: Boolean ->
                val bundle = Bundle().apply {
                    putBoolean(RESULT_IS_CONNECTED, isConnected)
                }
                if (activeReceiver != null) activeReceiver?.send(Activity.RESULT_OK, bundle)
            }
        }
        return object : Subscription {
            var unsubscribed = false

            override fun isUnsubscribed(): Boolean {
                return unsubscribed
            }

            override fun unsubscribe() {
                unsubscribed = true
                activeReceiver = null
            }
        }
    }

    /**
     * Handle action UnpairAction in the provided background thread with the provided
     * parameters.
     *
     * @param receiver for action UnpairAction
     */
    private fun handleActionUnpairPushTracker(receiver: ResultReceiver) {
        hardwareManagers?.unpairPushTracker()
        // Sent straight after the unpair request, whatever its outcome, with RESULT_CANCELED and an
        // empty bundle. The status callbacks use RESULT_OK instead.
        receiver.send(Activity.RESULT_CANCELED, Bundle())
    }

    private fun startTrackingLocation() {
        // If the service has no looper yet, the block below is skipped and the journey runs
        // without location updates.
        val rxLocationService = RxLocationServiceType.getDefaultInstance()

        serviceLooper?.run {
            // Location updates are observed on the service's looper thread. A journey started
            // while another is tracked replaces that tracking, dropped once the new one holds the
            // shared stream.
            val previous = locationSubscription
            locationSubscription = rxLocationService.trackedLocation()
                .observeOn(AndroidSchedulers.from(this))
                .subscribe({ location ->
                    currentLocation = location
                    updateJourney()
                }, { e ->
                    Timber.w("Cannot find location: %s", e)
                })
            previous?.unsubscribe()
        }
    }

    /**
     * Handle action StartJourneyAction in the provided background thread with the provided
     * parameters.
     *
     * @param receiver for action StartJourneyAction
     */
    private fun handleStartJourney(receiver: ResultReceiver) {
        // Clears info left from an earlier journey, so updateJourney cannot attach stale hardware
        // info to the new one.
        journeyInfo = null
        // The new journey already has an open segment, so locations can be recorded from the first
        // fix on.
        currentJourney = Journey.newJourney().journeyWithNewSegment()
        hardwareManagers?.startJourney()
        startTrackingLocation()
        // Start, stop, pause and unpause acknowledge the same way: RESULT_CANCELED and an empty
        // bundle, separate from the journey emitted through journeyHelper.
        receiver.send(Activity.RESULT_CANCELED, Bundle())
        // Emits the fresh journey right away rather than waiting for a location or a packet.
        updateJourney()
    }

    /**
     * Handle action StopJourneyAction in the provided background thread with the provided
     * parameters.
     *
     * @param receiver for action StopJourneyAction
     */
    private fun handleStopJourney(receiver: ResultReceiver) {
        // Finished before tracking stops, so the emitted journey reflects the stop even though no
        // more fixes arrive.
        currentJourney = currentJourney?.finishedJourney()
        locationSubscription?.unsubscribe()
        locationSubscription = null
        hardwareManagers?.stopJourney()
        receiver.send(Activity.RESULT_CANCELED, Bundle())
        // This emit happens before the flag is set. The flag then lets the next journey info
        // packet fold the hardware's final figures into the finished journey.
        updateJourney()
        waitingForLastJourneyPacket = true
        // Cleared after the emit, so the deferred update after stop adds only journey info and no
        // location, and the next journey starts with no stale fix.
        currentLocation = null
    }

    /**
     * Handle action PauseJourneyAction in the provided background thread with the provided
     * parameters.
     *
     * @param receiver for action PauseJourneyAction
     */
    private fun handlePauseJourney(receiver: ResultReceiver) {
        // Location tracking keeps running while paused. Whether fixes are still added depends on
        // the journey's isMapping after its segment ends.
        currentJourney = currentJourney?.journeyEndingCurrentSegment()
        hardwareManagers?.pauseJourney()
        receiver.send(Activity.RESULT_CANCELED, Bundle())
        updateJourney()
    }

    /**
     * Handle action UnpauseJourneyAction in the provided background thread with the provided
     * parameters.
     *
     * @param receiver for action UnpauseJourneyAction
     */
    private fun handleUnpauseJourney(receiver: ResultReceiver) {
        currentJourney = currentJourney?.journeyWithNewSegment()
        // Resuming uses the same hardware call as starting, while the journey gets a new segment
        // rather than a new journey.
        hardwareManagers?.startJourney()
        receiver.send(Activity.RESULT_CANCELED, Bundle())
        updateJourney()
    }

    /**
     * Handle action StartPushTrackerOtaAction in the provided background thread with the provided
     * parameters.
     *
     * @param receiver for action StartPushTrackerOtaAction
     */
    fun handleActionStartPushTrackerOta(receiver: ResultReceiver): Subscription {
        // The receiver is registered even when an update is already running, so it gets the
        // progress and result that the running update's callbacks feed into the same helper.
        val subscription = pushTrackerOtaHelper.newReceiver(receiver)
        hardwareManagers?.let { mgr ->
            if (!mgr.isPushTrackerOtaInProgress) {
                mgr.startOta(this,
                             PushTrackerPacketOtaType.PUSH_TRACKER,
                             { percent ->
                                 val progress = OtaProgress(percent)
                                 pushTrackerOtaHelper.newValue(progress)
                             },
                             { err ->
                                 if (err != null) {
                                     pushTrackerOtaHelper.onError(ErrorWrapper(err, ERROR_PUSH_TRACKER_OTA))
                                 } else {
                                     pushTrackerOtaHelper.onCompleted()
                                 }
                             })
            }
        }
        return subscription
    }

    fun handleActionCancelPushTrackerOta() {
        hardwareManagers?.cancelOtaUpdate(null)
    }
}
