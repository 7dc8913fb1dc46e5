/*
 * Exposes a background intent service to callers as RxJava observables. Each query or command
 * names one SmartDriveIntentService action and passes adaptIntentToObservable a lambda that turns
 * the reply bundle into a typed value. Queries are properties that are built once and shared.
 * Commands are methods that return a new stream on every call. The companion object holds one
 * shared client, so the query streams can be reused across the app.
 */
package com.rallatec.smartdrive.service

import android.content.Context
import android.content.Intent

import com.rallatec.android.rx.RxServiceClient
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.model.ConnectionState
import com.rallatec.smartdrive.model.DailyInfo
import com.rallatec.smartdrive.model.DeviceState
import com.rallatec.smartdrive.model.ErrorInfo
import com.rallatec.smartdrive.model.Journey
import com.rallatec.smartdrive.model.JourneyInfo
import com.rallatec.smartdrive.model.MotorDistance
import com.rallatec.smartdrive.model.OtaProgress
import com.rallatec.smartdrive.model.VersionInfo

import rx.Observable

/**
 * The base class gets a factory that builds an explicit Intent for SmartDriveIntentService from
 * whatever context it is handed, so every action goes to that one service.
 */
class SmartDriveServiceClient(context: Context) : 
            RxServiceClient(context, { ctx -> Intent(ctx, SmartDriveIntentService::class.java) }), 
            RxSmartDriveServiceType {

    // The query streams are built once, when the client is constructed, and shared: all their
    // subscribers use one request, and a late subscriber gets the latest value.
    override val isConnected: Observable<Boolean> = adaptIntentToObservable(SmartDriveIntentService.ACTION_IS_CONNECTED) { bundle ->
        return@adaptIntentToObservable bundle.getBoolean(SmartDriveIntentService.RESULT_IS_CONNECTED)
    }.replay(1).refCount()

    // Each query lambda reads its answer under the RESULT_ key that pairs with its ACTION_ key. If
    // the service replies under a different key, the stream gets false or null instead of data.
    override val isPaired: Observable<Boolean> = adaptIntentToObservable(SmartDriveIntentService.ACTION_IS_PAIRED) { bundle ->
        return@adaptIntentToObservable bundle.getBoolean(SmartDriveIntentService.RESULT_IS_PAIRED)
    }.replay(1).refCount()

    // refCount disconnects once the last subscriber leaves. A subscriber that arrives after that
    // connects again, which starts a fresh request rather than reusing the old one.
    override val deviceConnectionState: Observable<ConnectionState> = adaptIntentToObservable(SmartDriveIntentService.ACTION_GET_DEVICE_CONNECTION_STATE) { bundle ->
        return@adaptIntentToObservable bundle.getParcelable<ConnectionState>(SmartDriveIntentService.RESULT_DEVICE_CONNECTION_STATE)
    }.replay(1).refCount()

    override val deviceState: Observable<DeviceState> = adaptIntentToObservable(SmartDriveIntentService.ACTION_GET_DEVICE_STATE) { bundle ->
        return@adaptIntentToObservable bundle.getParcelable<DeviceState>(SmartDriveIntentService.RESULT_DEVICE_STATE)
    }.replay(1).refCount()

    override val motorDistance: Observable<MotorDistance> = adaptIntentToObservable(SmartDriveIntentService.ACTION_GET_MOTOR_DISTANCE) { bundle ->
        return@adaptIntentToObservable bundle.getParcelable<MotorDistance>(SmartDriveIntentService.RESULT_MOTOR_DISTANCE)
    }.replay(1).refCount()

    override val versionInfo: Observable<VersionInfo> = adaptIntentToObservable(SmartDriveIntentService.ACTION_GET_VERSION_INFO) { bundle ->
        return@adaptIntentToObservable bundle.getParcelable<VersionInfo>(SmartDriveIntentService.RESULT_VERSION_INFO)
    }.replay(1).refCount()

    override val dailyInfo: Observable<DailyInfo> = adaptIntentToObservable(SmartDriveIntentService.ACTION_GET_DAILY_INFO) { bundle ->
        return@adaptIntentToObservable bundle.getParcelable<DailyInfo>(SmartDriveIntentService.RESULT_DAILY_INFO)
    }.replay(1).refCount()

    override val journeyInfo: Observable<JourneyInfo> = adaptIntentToObservable(SmartDriveIntentService.ACTION_GET_JOURNEY_INFO) { bundle ->
        return@adaptIntentToObservable bundle.getParcelable<JourneyInfo>(SmartDriveIntentService.RESULT_JOURNEY_INFO)
    }.replay(1).refCount()

    override val errorInfo: Observable<ErrorInfo> = adaptIntentToObservable(SmartDriveIntentService.ACTION_GET_ERROR_INFO) { bundle ->
        return@adaptIntentToObservable bundle.getParcelable<ErrorInfo>(SmartDriveIntentService.RESULT_ERROR_INFO)
    }.replay(1).refCount()

    // The settings object travels as an extra under EXTRA_DEVICE_SETTINGS_PARAM. Only this command
    // sends a payload. Like the other command methods, it is neither replayed nor shared, so each
    // returned observable stands alone.
    override fun setDeviceSettings(deviceState: DeviceState): Observable<Unit> {
        return adaptIntentToObservable(SmartDriveIntentService.ACTION_SET_DEVICE_SETTINGS, SmartDriveIntentService.EXTRA_DEVICE_SETTINGS_PARAM, deviceState) {
            // A bare return inside the lambda yields Unit. The reply bundle is ignored, and the
            // stream only signals that the command was answered.
            bundle -> return@adaptIntentToObservable
        }
    }

    // Progress values are read from RESULT_OTA_PROGRESS. Because the stream is not shared, two
    // callers get two separate streams.
    override fun startPushTrackerOta(): Observable<OtaProgress> {
        return adaptIntentToObservable(SmartDriveIntentService.ACTION_START_PUSH_TRACKER_OTA) { bundle ->
            return@adaptIntentToObservable bundle.getParcelable<OtaProgress>(SmartDriveIntentService.RESULT_OTA_PROGRESS)
        }
    }

    override fun cancelPushTrackerOta(): Observable<Unit> {
        return adaptIntentToObservable(SmartDriveIntentService.ACTION_CANCEL_PUSH_TRACKER_OTA) {
            bundle -> return@adaptIntentToObservable
        }
    }

    override fun unpairPushTracker(): Observable<Unit> {
        return adaptIntentToObservable(SmartDriveIntentService.ACTION_UNPAIR_PUSH_TRACKER) {
            bundle -> return@adaptIntentToObservable
        }
    }

    // The journey controls here and below follow the same pattern: an action with no extra, and a
    // Unit result.
    override fun startJourney(): Observable<Unit> {
        return adaptIntentToObservable(SmartDriveIntentService.ACTION_START_JOURNEY) {
            bundle -> return@adaptIntentToObservable
        }
    }

    override fun stopJourney(): Observable<Unit> {
        return adaptIntentToObservable(SmartDriveIntentService.ACTION_STOP_JOURNEY) {
            bundle -> return@adaptIntentToObservable
        }
    }

    override fun pauseJourney(): Observable<Unit> {
        return adaptIntentToObservable(SmartDriveIntentService.ACTION_PAUSE_JOURNEY) {
            bundle -> return@adaptIntentToObservable
        }
    }

    override fun unpauseJourney(): Observable<Unit> {
        return adaptIntentToObservable(SmartDriveIntentService.ACTION_UNPAUSE_JOURNEY) {
            bundle -> return@adaptIntentToObservable
        }
    }

    // Although this property is declared after the methods, it is still initialised when the
    // client is constructed, in declaration order together with the other query streams.
    override val journey: Observable<Journey> = adaptIntentToObservable(SmartDriveIntentService.ACTION_GET_JOURNEY) { bundle ->
        return@adaptIntentToObservable bundle.getParcelable<Journey>(SmartDriveIntentService.RESULT_JOURNEY)
    }.replay(1).refCount()

    companion object {
        // Starts as null and is set by the first call below. After that it always returns the same
        // client.
        private var _sharedServiceClient: SmartDriveServiceClient? = null
        // When a client already exists, the context argument is not used. The shared client keeps
        // whichever context the first caller passed.
        fun getOrCreateSharedServiceClient(context: Context) =
                _sharedServiceClient ?:
                SmartDriveServiceClient(context).also { _sharedServiceClient = it }
    }
}
