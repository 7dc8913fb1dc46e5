/*
 * Defines the reactive boundary between screens and the drive service. Commands for settings, the
 * PushTracker update, unpairing and journey control return Observables. The output properties
 * stream device state, journey data, daily and error info, motor distance, version, pairing and
 * connection status.
 */
package com.rallatec.smartdrive.interfaces

import android.content.Context

import com.rallatec.smartdrive.model.DailyInfo
import com.rallatec.smartdrive.model.DeviceState
import com.rallatec.smartdrive.model.ErrorInfo
import com.rallatec.smartdrive.model.Journey
import com.rallatec.smartdrive.model.JourneyInfo
import com.rallatec.smartdrive.model.MotorDistance
import com.rallatec.smartdrive.model.OtaProgress
import com.rallatec.smartdrive.model.VersionInfo

import rx.Observable

interface RxSmartDriveServiceType {
    companion object {
        /**
         * Delegates to SmartDriveServiceClient.getOrCreateSharedServiceClient. MapsActivity uses
         * this entry point for every journey command and for the journey stream.
         */
        fun getOrCreateSharedServiceClient(context: Context): RxSmartDriveServiceType {
            return com.rallatec.smartdrive.service.SmartDriveServiceClient.getOrCreateSharedServiceClient(context)
        }
    }
    //input
    fun setDeviceSettings(deviceState: DeviceState): Observable<Unit>
    /**
     * Unlike the other commands, the update reports its progress as OtaProgress values rather than
     * Unit. cancelPushTrackerOta is its counterpart.
     */
    fun startPushTrackerOta(): Observable<OtaProgress>
    fun cancelPushTrackerOta(): Observable<Unit>
    fun unpairPushTracker(): Observable<Unit>
    fun startJourney():Observable<Unit>
    fun pauseJourney():Observable<Unit>
    fun unpauseJourney():Observable<Unit>
    fun stopJourney():Observable<Unit>

    //output
    val deviceState: Observable<DeviceState>
    val deviceConnectionState: Observable<com.rallatec.smartdrive.model.ConnectionState>
    val journey: Observable<Journey>
    val journeyInfo: Observable<JourneyInfo>
    val dailyInfo: Observable<DailyInfo>
    val errorInfo: Observable<ErrorInfo>
    val motorDistance: Observable<MotorDistance>
    val isPaired: Observable<Boolean>
    val versionInfo: Observable<VersionInfo>
    val isConnected: Observable<Boolean>
}
