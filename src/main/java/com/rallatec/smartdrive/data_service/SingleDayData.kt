/*
 * Holds one day's push, coast, speed, distance and battery figures as a Realm object keyed by day
 * number, and derives totals and averages from them. The getters build on each other: per-mode
 * coast totals feed totalCoastSeconds, which together with totalPushes gives the weighted
 * overallCoastLengthAverage. dailyStats turns the record into a DailyStats display model for one
 * chosen statistic, and jsonBundle flattens the stored fields into a Bundle.
 */
package com.rallatec.smartdrive.data_service

import android.os.Bundle
import com.rallatec.smartdrive.R
import com.rallatec.smartdrive.SmartDriveUnitMode
import com.rallatec.smartdrive.model.Stats
import com.rallatec.smartdrive.view_model.DailyStats
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Fields are open and have defaults so Realm can subclass the class and build it without
 * arguments. dayNumber is the primary key, so writing a second record with the same day number
 * through copyToRealmOrUpdate replaces the first.
 */
open class SingleDayData(@PrimaryKey open var dayNumber:Int = 0,
                    open var date:Date? = null,
                    open var pushesWithDrive: Int = 0,
                    open var pushesWithoutDrive:Int = 0,
                    open var averageCoastSecondsWithDrive:Double = 0.0,
                    open var averageCoastSecondsWithoutDrive:Double = 0.0,
                    open var averageSpeedInMPH:Double = 0.0,
                    open var distanceInMiles:Double = 0.0,
                    open var batteryUsagePercentPT:Double = 0.0,
                    open var batteryUsagePercentSD:Double = 0.0) : RealmObject() {

    val distanceInKilometers:Double
        get() {
            return distanceInMiles * 1.60934
        }

    val totalPushes:Int
        get() {
            return pushesWithDrive + pushesWithoutDrive
        }

    val totalCoastWithoutDrive:Double
        get() {
            // Average times count gives back the summed coast time, e.g. 30 pushes averaging 1.0 s
            // give 30.0 s.
            return averageCoastSecondsWithoutDrive * pushesWithoutDrive
        }

    val totalCoastWithDrive:Double
        get() {
            return averageCoastSecondsWithDrive * pushesWithDrive
        }

    val totalCoastSeconds:Double
        get() {
            return totalCoastWithDrive + totalCoastWithoutDrive
        }

    val overallCoastLengthAverage:Double
        get() {
            // The average is weighted by push count across both modes. For example, 10 pushes at
            // 2.0 s with drive and 30 at 1.0 s without give 50.0 / 40 = 1.25 s. With no pushes it
            // returns 0.0 instead of dividing by zero.
            if (totalPushes != 0) {
                return totalCoastSeconds / totalPushes.toDouble()
            } else {
                return 0.0
            }
        }

    /**
     * The top value is the day's headline figure and the two columns split it. weeklyAverage is
     * passed through and also picks the status icon colour. Only the drive branch reads
     * totalDistanceInMiles.
     */
    fun dailyStats(stats: Stats, unit:SmartDriveUnitMode, weeklyAverage:Double, totalDistanceInMiles:Double = 0.0) : DailyStats {
        when (stats) {
            // Coast shows green when the day's weighted coast average is above the weekly average.
            Stats.coast -> {
                return DailyStats(topLabel = R.string.major_value_coast_label,
                        topValue = stats.numberFormat.format(overallCoastLengthAverage),
                        average = weeklyAverage,
                        topValueUnitResourceId = R.string.string_unit_suffix,
                        leftColumnHeader = R.string.no_drive,
                        leftColumnValue = stats.numberFormat.format(this.averageCoastSecondsWithoutDrive),
                        rightColumnHeader = R.string.with_drive,
                        rightColumnValue = stats.numberFormat.format(this.averageCoastSecondsWithDrive),
                        statusIconIsGreen = overallCoastLengthAverage > weeklyAverage)
            }
            // All three figures go through unit.distanceInUnit before formatting. The green test
            // compares the converted distance, so weeklyAverage must be in that same unit.
            Stats.drive -> {
                return DailyStats(topLabel = R.string.major_value_drive_label,
                        topValue = stats.numberFormat.format(unit.distanceInUnit(this.distanceInMiles)),
                        average = weeklyAverage,
                        topValueUnitResourceId = unit.unitSuffix,
                        leftColumnHeader = R.string.average_speed,
                        leftColumnValue = stats.numberFormat.format(unit.distanceInUnit(this.averageSpeedInMPH)),
                        rightColumnHeader = R.string.total_distance,
                        rightColumnValue = stats.numberFormat.format(unit.distanceInUnit(totalDistanceInMiles)),
                        statusIconIsGreen = unit.distanceInUnit(this.distanceInMiles) > weeklyAverage)
            }
            // Here the test is reversed: fewer total pushes than the weekly average shows green.
            Stats.push -> {
                val p = this.totalPushes
                return DailyStats(topLabel = R.string.major_value_push_label,
                        topValue = stats.numberFormat.format(p),
                        average = weeklyAverage,
                        topValueUnitResourceId = R.string.empty_unit,
                        leftColumnHeader = R.string.no_drive,
                        leftColumnValue = stats.numberFormat.format(this.pushesWithoutDrive),
                        rightColumnHeader = R.string.with_drive,
                        rightColumnValue = stats.numberFormat.format(this.pushesWithDrive),
                        statusIconIsGreen = p < weeklyAverage)
            }
        }
    }

    val jsonBundle:Bundle
        get() {
            val bundle = Bundle()
            bundle.putInt("day_number", this.dayNumber)
            // The timestamp is stored in seconds, so 1500000000123 ms becomes 1500000000. The key
            // is left out when date is null.
            this.date?.time?.div(1000)?.let { bundle.putLong("timestamp", it) }
            bundle.putInt("pushes_with_drive", this.pushesWithDrive)
            bundle.putInt("pushes_without_drive", this.pushesWithoutDrive)
            bundle.putDouble("average_coast_seconds_with_drive", this.averageCoastSecondsWithDrive)
            bundle.putDouble("average_coast_seconds_without_drive", this.averageCoastSecondsWithoutDrive)
            bundle.putDouble("average_speed_in_mph", this.averageSpeedInMPH)
            bundle.putDouble("distance_in_miles", this.distanceInMiles)
            bundle.putDouble("battery_usage_percent_pt", this.batteryUsagePercentPT)
            bundle.putDouble("battery_usage_percent_sd", this.batteryUsagePercentSD)
            return bundle
        }
}
