/*
 * Defines the view-model contract that RealmViewModel implements; every method returns an RxJava
 * Observable of battery info, today's DailyStats, per-day Bundles or a DataPoint series.
 */
package com.rallatec.smartdrive.view_model

import android.os.Bundle

import com.rallatec.smartdrive.SmartDriveUnitMode
import com.rallatec.smartdrive.model.Stats
import com.rallatec.smartdrive.model.TimeFrame

import rx.Observable

interface MainViewModel {
    fun batteryInfo(): Observable<BatteryInfo>
    fun dataForToday(dataType: Stats, timeFrame: TimeFrame): Observable<DailyStats>
    fun yesterdayDailyData(): Observable<List<Bundle>>
    /**
     * Takes the time frame first, whereas dataForToday takes the Stats type first.
     */
    fun dataFor(timeRange: TimeFrame, dataType: Stats): Observable<List<DataPoint>>

    /**
     * isConnected is false unless a caller passes it.
     */
    data class BatteryInfo(val smartDrive: Double,
                           val pushTracker: Double,
                           val unitsPerBatteryPercentage: Double,
                           val unitMode: SmartDriveUnitMode,
                           val isConnected: Boolean = false)
}
