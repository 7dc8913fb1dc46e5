/*
 * Turns the Bundles pushed by a bound service into the typed observables of
 * RxSmartDriveServiceType. The "register" intent stream is shared by every property: each one
 * flatMaps it, emits only when its marker key is present in a non-null Bundle, and drops
 * everything else. Each chain then goes through replay(1).refCount(), so subscribers that arrive
 * later get the last value while the chain is connected, and it delivers on the Android main
 * thread. A companion object keeps one shared instance, and the members outside the Bundle
 * protocol return empty observables.
 */
package com.rallatec.smartdrive.mocks

import android.content.Context
import android.os.Bundle
import com.rallatec.android.rx.RxServiceClient
import com.rallatec.smartdrive.hardware.DailyInfoPacket
import com.rallatec.smartdrive.hardware.ErrorInfoPacket
import com.rallatec.smartdrive.hardware.JourneyInfoPacket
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
import com.rallatec.smartdrive.model.toDailyInfo
import com.rallatec.smartdrive.model.toErrorInfo
import com.rallatec.smartdrive.model.toJourneyInfo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class RxMockSmartDriveService(val context: Context) : RxSmartDriveServiceType {
    /**
     * Built from makeServiceClient, which picks the one service that answers the Bluetooth action,
     * so every observable below depends on that lookup.
     */
    val serviceClient: RxServiceClient = makeServiceClient(context)
    /**
     * The identity lambda passes each Bundle through unchanged, and it may be null; all the
     * properties below treat null as "no update".
     */
    val stream: Observable<Bundle?>
            = serviceClient.adaptIntentToObservable("register") { it }

    /**
     * Each call builds its own replayed chain, so isConnected and isPaired keep separate last
     * values. For example, a Bundle holding "paired"=true makes isPaired emit true and isConnected
     * emit nothing.
     */
    fun booleanObservableForKey(key: String): Observable<Boolean> {
        return stream
                .flatMap {
                    it?.run {
                        if (containsKey(key)) {
                            val value = getBoolean(key)
                            Timber.e("$key changed to $value")
                            Observable.just(value)
                        } else {
                            Observable.empty<Boolean>()
                        }
                    } ?: Observable.empty<Boolean>()
                }
                .replay(1)
                .refCount()
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reads the Bundle key "connected".
     */
    override val isConnected: Observable<Boolean>
        = booleanObservableForKey("connected")

    /**
     * Maps the "connection_state" string: "ON" and "OFF" map directly, and any other text, or a
     * null from getString, becomes UNSUPPORTED.
     */
    override val deviceConnectionState: Observable<ConnectionState>
            = stream
            .flatMap {
                it?.run {
                        val key = "connection_state"
                        if (containsKey(key)) {
                            val value = getString(key)
                            when (value) {
                                "ON" -> Observable.just(ConnectionState.ON)
                                "OFF" -> Observable.just(ConnectionState.OFF)
                                else -> Observable.just(ConnectionState.UNSUPPORTED)
                            }
                        } else {
                            Observable.empty<ConnectionState>()
                        }
                    } ?: Observable.empty()
            }
            .replay(1)
            .refCount()
            .observeOn(AndroidSchedulers.mainThread())

    override val isPaired: Observable<Boolean>
        = booleanObservableForKey("paired")

    /**
     * The "journey_info" key only marks the Bundle; the values come from sibling keys, and a
     * missing sibling reads as 0 through getInt.
     */
    override val journeyInfo: Observable<JourneyInfo>
            = stream
            .flatMap {
                it?.run {
                    val key = "journey_info"
                    if (containsKey(key)) {
                        val pushes = getInt("pushes")
                        val speed = getInt("speed")
                        val distance = getInt("distance")
                        // The packet takes pushes, distance, speed in that order, which is not the
                        // order in which they are read.
                        val info = JourneyInfoPacket(pushes, distance, speed).toJourneyInfo()
                        Observable.just(info)
                    } else {
                        Observable.empty<JourneyInfo>()
                    }
                } ?: Observable.empty<JourneyInfo>()
            }
            .replay(1)
            .refCount()
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * As with journey info, "daily_info" only gates the read; the eleven fields are sibling int
     * keys that default to 0 when absent.
     */
    override val dailyInfo: Observable<DailyInfo>
            = stream
            .flatMap {
                it?.run {
                    val key = "daily_info"
                    if (containsKey(key)) {
                        val year = getInt("year")
                        val month = getInt("month")
                        val day = getInt("day")
                        val pushesWith = getInt("pushesWith")
                        val pushesWithout = getInt("pushesWithout")
                        val coastWith = getInt("coastWith")
                        val coastWithout = getInt("coastWithout")
                        val distance = getInt("distance")
                        val speed = getInt("speed")
                        val ptBattery = getInt("ptBattery")
                        val sdBattery = getInt("sdBattery")

                        val packet = DailyInfoPacket(year, month, day, pushesWith,
                                pushesWithout, coastWith, coastWithout, distance, speed,
                                ptBattery, sdBattery)
                        // A conversion failure is swallowed and becomes an empty emission, so one
                        // bad Bundle can't terminate the shared stream for every subscriber.
                        try {
                            val info = packet.toDailyInfo()
                            Observable.just(info)
                        }
                        catch (t: Throwable) {
                            Observable.empty<DailyInfo>()
                        }
                    } else {
                        Observable.empty<DailyInfo>()
                    }
                } ?: Observable.empty<DailyInfo>()
            }
            .replay(1)
            .refCount()
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Gated by "error_info": a timestamp, the most recent error type and six error counters are
     * read as sibling int keys.
     */
    override val errorInfo: Observable<ErrorInfo>
        = stream
            .flatMap {
                    it?.run {
                        val key = "error_info"
                        if (containsKey(key)) {
                            val year = getInt("year")
                            val month = getInt("month")
                            val day = getInt("day")
                            val hour = getInt("hour")
                            val minute = getInt("minute")
                            val second = getInt("second")
                            val mostRecentErrorType = getInt("mostRecentErrorType")
                            val numBatteryVoltageErrors = getInt("numBatteryVoltageErrors")
                            val numOverCurrentErrors = getInt("numOverCurrentErrors")
                            val numMotorPhaseErrors = getInt("numMotorPhaseErrors")
                            val numGyroRangeErrors = getInt("numGyroRangeErrors")
                            val numOverTemperatureErrors = getInt("numOverTemperatureErrors")
                            val numBLEDisconnectErrors = getInt("numBLEDisconnectErrors")

                            val packet = ErrorInfoPacket(year, month, day, hour, minute, second,
                                mostRecentErrorType, numBatteryVoltageErrors, numOverCurrentErrors,
                                numMotorPhaseErrors, numGyroRangeErrors, numOverTemperatureErrors,
                                numBLEDisconnectErrors)
                            // Same guard as dailyInfo: a throwing toErrorInfo yields nothing
                            // instead of an onError.
                            try {
                                val info = packet.toErrorInfo()
                                Observable.just(info)
                            }
                            catch (t: Throwable) {
                                Observable.empty<ErrorInfo>()
                            }
                        } else {
                            Observable.empty<ErrorInfo>()
                        }
                    } ?: Observable.empty<ErrorInfo>()
                }
            .replay(1)
            .refCount()
            .observeOn(AndroidSchedulers.mainThread())

    companion object {
        // Process-wide cache; it holds the Context of the first caller.
        private var _shared: RxMockSmartDriveService? = null

        // The first call creates the instance, and every later call returns it and ignores its own
        // context argument.
        fun getOrCreateSharedServiceClient(context: Context): RxSmartDriveServiceType {
            return _shared ?: RxMockSmartDriveService(context).also {
                _shared = it
            }
        }
    }

    /* expected unimplemented */
    override val deviceState: Observable<DeviceState> get() = Observable.empty()

    /**
     * Completes at once without emitting, and the given DeviceState is not used.
     */
    override fun setDeviceSettings(deviceState: DeviceState): Observable<Unit> = Observable.empty()

    override val motorDistance: Observable<MotorDistance> get() = Observable.empty()
    override val versionInfo: Observable<VersionInfo> get() = Observable.empty()
    override fun startPushTrackerOta(): Observable<OtaProgress> = Observable.empty()
    override fun cancelPushTrackerOta(): Observable<Unit> = Observable.empty()
    override fun unpairPushTracker(): Observable<Unit> = Observable.empty()
    override fun startJourney(): Observable<Unit> = Observable.empty()
    override fun stopJourney(): Observable<Unit> = Observable.empty()
    override fun pauseJourney(): Observable<Unit> = Observable.empty()
    override val journey: Observable<Journey> get() = Observable.empty()
    override fun unpauseJourney(): Observable<Unit> = Observable.empty()
}
