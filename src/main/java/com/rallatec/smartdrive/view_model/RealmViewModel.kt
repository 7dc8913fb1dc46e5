package com.rallatec.smartdrive.view_model

import android.content.Context
import android.os.Bundle

import com.rallatec.smartdrive.smartDrive_unitMode
import com.rallatec.smartdrive.kPrefsChanged
import com.rallatec.smartdrive.SmartDriveUnitMode
import com.rallatec.smartdrive.data_service.SingleDayData
import com.rallatec.smartdrive.model.Stats
import com.rallatec.smartdrive.model.TimeFrame

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.Days

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * No zone is given, so this is midnight in the default time zone and the instant depends on the
 * device's zone.
 */
val referenceDate: DateTime = DateTime(2001, 1, 1, 0, 0, 0, 0)

class RealmViewModel(context: Context) : MainViewModel {

    /**
     * One default instance, opened on the constructing thread, serves every query in this class.
     */
    val realm: Realm = Realm.getDefaultInstance()

    /**
     * startWith gives the current mode at once, so combineLatest users emit without waiting for a
     * preference change.
     */
    var unit: Observable<SmartDriveUnitMode>

    init {
        // re-read the unit mode whenever its preference changes
        unit = kPrefsChanged
        .filter { it == "smartDrive_unitMode" }
        .map {
            context.smartDrive_unitMode
        }
        .startWith(context.smartDrive_unitMode)
    }

    // ======================================================================
    // Methods from the MainViewModel interface
    // ======================================================================

    override fun batteryInfo(): Observable<MainViewModel.BatteryInfo> {
        // startWith gives an immediate first emission, and the daily interval then redoes the
        // query with fresh day numbers. The query is built on the main thread because the Realm
        // instance belongs to the thread that opened it.
        return Observable.interval(1, TimeUnit.DAYS)
                .startWith(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { _ ->
                    val today = DateTime()
                    val oneWeekAgo = today.minusDays(7)

                    // calculate the start and end day numbers this time
                    val endDN = Days.daysBetween(referenceDate.toLocalDate(), today.toLocalDate()).days
                    // greaterThan excludes startDN, so the query starts seven days back. For
                    // example, if today is day 100, startDN is 92 and days 93 to 100 are fetched.
                    val startDN = Days.daysBetween(referenceDate.toLocalDate(), oneWeekAgo.toLocalDate()).days - 1 /* add a margin */

                    // Each Realm change re-emits the results. takeUntil completes the stream once
                    // today's record is present, and until then every update recomputes the info.
                    val realmQuery = realm.where(SingleDayData::class.java)
                            .greaterThan("dayNumber", startDN)
                            .findAllSortedAsync("dayNumber", Sort.ASCENDING)
                            .asObservable()
                            .takeUntil { returnedList: RealmResults<SingleDayData> ->
                                return@takeUntil returnedList.any { it.dayNumber == endDN }
                            }
                            .map { returnedList: RealmResults<SingleDayData> ->
                                // drop any days after today
                                return@map returnedList.filter { it.dayNumber <= endDN }
                            }

                    realmQuery.map { returnedList: List<SingleDayData> ->
                        val distancePerBatteryPercent: Double = run {
                            // calculate the last week's worth of distance/battery and return the average for simplicity
                            val average = returnedList
                                    // filter the returned data to remove today's record
                                    .filter { it.dayNumber < endDN }
                                    .flatMap({ data: SingleDayData ->
                                        val distanceInMiles = data.distanceInMiles
                                        // Days with almost no distance or no battery use are
                                        // skipped, which also avoids dividing by zero.
                                        val batteryUsedInPercent = data.batteryUsagePercentSD
                                        (if (distanceInMiles > 0.01 && batteryUsedInPercent > 0) listOf(distanceInMiles / batteryUsedInPercent) else listOf())
                                    })
                                    .average()

                            when {
                                // average() of an empty list is NaN, which happens when no past
                                // day qualified. Other results are clamped to 0.04 to 0.2.
                                average.isNaN() ->
                                    return@run 0.07 // hardcoded value until we have data of our own to extrapolate from
                                average > 0.2 ->
                                    return@run 0.2
                                average < 0.04 ->
                                    return@run 0.04
                                else ->
                                    return@run average
                            }
                        }
                        // With no record for today, both percentages are zero but the rate is
                        // still supplied. Values stay in miles; the unit stream isn't read here.
                        returnedList
                                // filter the returned data to include only today's record
                                .filter { it.dayNumber == endDN }
                                .map { data: SingleDayData ->
                                    MainViewModel.BatteryInfo(data.batteryUsagePercentSD, data.batteryUsagePercentPT, distancePerBatteryPercent, SmartDriveUnitMode.MILES)
                                }
                                .firstOrNull() ?: MainViewModel.BatteryInfo(0.0, 0.0, distancePerBatteryPercent, SmartDriveUnitMode.MILES)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun yesterdayDailyData(): Observable<List<Bundle>> {
        return Observable.interval(1, TimeUnit.DAYS)
                .startWith(1L)
                .delay(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { _ ->
                    val today = DateTime()
                    val oneWeekAgo = today.minusDays(7)

                    // calculate the start and end day numbers this time
                    val endDN = Days.daysBetween(referenceDate.toLocalDate(), today.toLocalDate()).days
                    val startDN = Days.daysBetween(referenceDate.toLocalDate(), oneWeekAgo.toLocalDate()).days - 1 /* add a margin */

                    realm.where(SingleDayData::class.java)
                            .greaterThan("dayNumber", startDN)
                            .findAllSortedAsync("dayNumber", Sort.ASCENDING)
                            .asObservable()
                            .takeUntil { returnedList: RealmResults<SingleDayData> ->
                                return@takeUntil returnedList.any { it.dayNumber == endDN }
                            }
                            .map { returnedList: RealmResults<SingleDayData> ->
                                // filter the returned data to remove today's record
                                return@map returnedList.filter { it.dayNumber < endDN }
                            }
                }
                .map {
                    // Records are converted after the query, so the list keeps ascending day
                    // order.
                    it.map { singleDayData -> singleDayData.jsonBundle }
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * combineLatest recomputes every point whenever the unit or the Realm results change.
     */
    override fun dataFor(timeRange: TimeFrame, dataType: Stats): Observable<List<DataPoint>> {

        // For Week: 7 days/7 points
        // For Month: 30 days/30 points
        // For Year: 12 months/12 points
        val numberOfPointsNeeded = when (timeRange) {
            TimeFrame.Week -> 7
            // A month back spans 28 to 31 days, so the padding loop keeps at least 30 points.
            TimeFrame.Month -> 30
            TimeFrame.Year -> 12
        }

        val today = DateTime()

        val startDate = when (timeRange) {
            TimeFrame.Week -> {
                // one week earlier
                today.minusDays(7)
            }
            TimeFrame.Month -> {
                // one month earlier
                today.minusMonths(1)
            }
            TimeFrame.Year -> {
                // one year earlier
                today.minusYears(1)
            }
        }

        // determine the sizes of our chunks
        // for Week: per day
        // for Month: per day
        // for Year: per month

        val advanceDate = when (timeRange) {
            TimeFrame.Week -> { t: DateTime -> t.plusDays(1) }
            TimeFrame.Month -> { t: DateTime -> t.plusDays(1) }
            // Year chunks are calendar months, so chunk lengths vary.
            TimeFrame.Year -> { t: DateTime -> t.plusMonths(1) }
        }

        // calculate the start day number of our first chunk, one day earlier so the start day itself is included
        val startDayNumber = Days.daysBetween(referenceDate.toLocalDate(), startDate.toLocalDate()).days - 1

        // get our sorted Realm results
        val allSortedData : Observable<RealmResults<SingleDayData>> = realm.where(SingleDayData::class.java)
                .greaterThan("dayNumber", startDayNumber)
                .findAllSortedAsync("dayNumber", Sort.ASCENDING)
                .asObservable()

        // get our unit
        // combine those together and use our data to fill in this array
        return Observable.combineLatest(unit, allSortedData, { unit, realmResult: RealmResults<SingleDayData> ->

            // For Year the first chunk starts one month after startDate.
            // The Realm data is walked only once, instead of doing one pass for each displayed data point.
            var currentChunkStartDate = if (timeRange == TimeFrame.Year) advanceDate(startDate) else startDate

            var currentChunkStartDayNumber = Days.daysBetween(referenceDate.toLocalDate(), currentChunkStartDate.toLocalDate()).days

            var total = 0.0
            var counter = 0

            val points = mutableListOf<DataPoint>()
            realmResult.forEach {
                // Each record first flushes every chunk whose start day number lies below it, so
                // days without records become points holding 0.0. Records at or below the current
                // chunk start are added to the pending point.
                while (it.dayNumber > currentChunkStartDayNumber) {
                    // A chunk's value is the mean of the records gathered into it. With no
                    // records, total is still 0.0.
                    val theData = if (counter > 0) total / counter else total

                    // The point is dated one day before the chunk start whose day number bounded
                    // the records it holds.
                    points.add(DataPoint(currentChunkStartDate.minusDays(1).toDate(), theData))

                    // reset
                    total = 0.0
                    counter = 0
                    currentChunkStartDate = advanceDate(currentChunkStartDate)
                    currentChunkStartDayNumber = Days.daysBetween(referenceDate.toLocalDate(), currentChunkStartDate.toLocalDate()).days
                }

                val value = when (dataType) {
                    Stats.coast -> it.overallCoastLengthAverage
                    Stats.push -> it.totalPushes.toDouble()
                    // Only distance is converted to the chosen unit; coast and push values are
                    // used as stored.
                    Stats.drive -> unit.distanceInUnit(it.distanceInMiles)
                }

                total += value
                counter++
            }

            // make sure the data array we came up with really is numberOfPointsNeeded elements long
            while (points.size < numberOfPointsNeeded) {
                // Values still pending when the walk ends are emitted here first, then empty
                // chunks as zeros. This loop only adds points and stops at numberOfPointsNeeded,
                // so pending values are emitted only while fewer points exist.
                val theData = if (counter > 0) total / counter else total

                points.add(DataPoint(currentChunkStartDate.minusDays(1).toDate(), theData))

                // reset
                total = 0.0
                counter = 0
                // The day number isn't advanced here because nothing reads it after the records
                // are walked.
                currentChunkStartDate = advanceDate(currentChunkStartDate)
            }

            points.toList()
        }).observeOn(AndroidSchedulers.mainThread())
    }

    private fun averageForRange(dataType: Stats, timeFrame: TimeFrame) : Observable<Double> {
        val todayDateTime = DateTime()

        val startOfTimeFrameDateTime = when (timeFrame) {
            TimeFrame.Week -> {
                // one week earlier
                todayDateTime.minusDays(7)
            }
            TimeFrame.Month -> {
                // one month earlier
                todayDateTime.minusMonths(1)
            }
            TimeFrame.Year -> {
                // one year earlier
                todayDateTime.minusYears(1)
            }
        }

        // calculate the start day number of our time chunk, one day earlier so the start day itself is included
        val startDayNumber = Days.daysBetween(referenceDate.toLocalDate(), startOfTimeFrameDateTime.toLocalDate()).days - 1

        // calculate the day number of today
        val todayDayNumber = Days.daysBetween(referenceDate.toLocalDate(), todayDateTime.toLocalDate()).days

        // get our sorted Realm results
        val allSortedData : Observable<RealmResults<SingleDayData>> = realm.where(SingleDayData::class.java)
                .greaterThan("dayNumber", startDayNumber)
                // today is left out of the average
                .lessThan("dayNumber", todayDayNumber)
                .findAllSortedAsync("dayNumber", Sort.ASCENDING)
                .asObservable()

        return Observable.combineLatest(unit, allSortedData, { unit, realmResult: RealmResults<SingleDayData> ->
            var total = 0.0
            realmResult.forEach {
                total += when (dataType) {
                    Stats.coast -> it.overallCoastLengthAverage
                    Stats.push -> it.totalPushes.toDouble()
                    Stats.drive -> unit.distanceInUnit(it.distanceInMiles)
                }
            }

            // Only days that have a record count, so missing days don't lower the average. With no
            // records the result is 0.0.
            if (realmResult.size > 0) total / realmResult.size else 0.0
        })
    }

    override fun dataForToday(dataType: Stats, timeFrame: TimeFrame): Observable<DailyStats> {
        val todayDateTime = DateTime()

        // calculate the today day number
        val todayDayNumber = Days.daysBetween(referenceDate.toLocalDate(), todayDateTime.toLocalDate()).days

        val avg = averageForRange(dataType, timeFrame)

        // get our sorted Realm results
        val thisDaysData : Observable<RealmResults<SingleDayData>> = realm.where(SingleDayData::class.java)
                .equalTo("dayNumber", todayDayNumber)
                .findAllSortedAsync("dayNumber", Sort.ASCENDING)
                .asObservable()

        // Nothing is emitted until the average, the unit and today's results have each emitted
        // once.
        return Observable.combineLatest(avg, unit, thisDaysData, { avg, unit, realmResult: RealmResults<SingleDayData>? ->
                    if (realmResult != null && realmResult.size > 0) {
                        // totalDistanceInMiles runs a synchronous query over all days on every
                        // emission.
                        realmResult.map { it.dailyStats(dataType, unit, avg, totalDistanceInMiles()) }.toTypedArray()
                    } else {
                        // no data for today: use the stats of an empty day
                        val emptyDayStats = SingleDayData().dailyStats(dataType, unit, avg, totalDistanceInMiles())
                        return@combineLatest arrayOf(emptyDayStats)
                    }
                })
                .flatMap { Observable.from(it) }
                .observeOn(AndroidSchedulers.mainThread())
    }


    private fun totalDistanceInMiles(): Double {
        // The sum covers every stored day, not just the chosen time frame. It returns a Number,
        // hence the conversion.
        return realm.where(SingleDayData::class.java).sum("distanceInMiles").toDouble()
    }

}
