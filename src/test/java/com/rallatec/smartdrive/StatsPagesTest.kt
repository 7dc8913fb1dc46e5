/*
 * Tests of the daily stats. Days arrive through SmartDriveIntentService.handleBleEvent and are
 * read back in several places: from Realm rows, from the stats pages of MainActivity, from a bar
 * graph drawn onto a shadowed canvas, and from RealmViewModel observables. Dates are built at noon
 * a given number of days back. Day numbers count days from referenceDate, which matches
 * SingleDayData.dayNumber. The computation scheduler hook is reset in a finally block because
 * RxJavaHooks is global.
 */
package com.rallatec.smartdrive

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.rallatec.smartdrive.data_service.SingleDayData
import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.BluetoothState
import com.rallatec.smartdrive.hardware.MotorDistancePacket
import com.rallatec.smartdrive.model.DailyInfo
import com.rallatec.smartdrive.model.Stats
import com.rallatec.smartdrive.service.SmartDriveIntentService
import com.rallatec.smartdrive.view_model.MainViewModel
import com.rallatec.smartdrive.view_model.RealmViewModel
import com.rallatec.smartdrive.view_model.referenceDate
import io.realm.Realm
import io.realm.Sort
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rx.Observable
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Stats pages and day history. Days arrive as the device's DailyInfo does: a BLE
 * event handled by the running SmartDriveIntentService, which the data service (started by
 * MainActivity) stores.
 */
@RunWith(RobolectricTestRunner::class)
class StatsPagesTest {

    /**
     * A negative daysAgo gives a day in the future.
     */
    private fun date(daysAgo: Int): Date = LocalDate.now().minusDays(daysAgo).toDateTime(LocalTime(12, 0)).toDate()
    /**
     * For example, today's row carries dayNumber(0), as the first test asserts.
     */
    private fun dayNumber(daysAgo: Int) = Days.daysBetween(referenceDate.toLocalDate(), LocalDate.now().minusDays(daysAgo)).days

    private fun device(event: BLEEvent) {
        // The service must already run, so a launch comes first; idling runs the looper work the
        // event posts before anything is asserted.
        AndroidHost.service(SmartDriveIntentService::class.java)!!.handleBleEvent(event)
        AndroidHost.idle()
    }

    /**
     * Fields left out default to 0; the DailyInfo is turned into the BLE event the service
     * expects.
     */
    private fun report(date: Date, pushesWith: Int = 0, pushesWithout: Int = 0, coastWith: Int = 0, coastWithout: Int = 0, distance: Int = 0, speed: Int = 0, pt: Int = 0, sd: Int = 0) =
            device(DailyInfo(date, pushesWith, pushesWithout, coastWith, coastWithout, distance, speed, pt, sd).bleEvent)

    /**
     * The greaterThan filter on Int.MIN_VALUE selects all stored days; results come sorted by day,
     * oldest first.
     */
    private fun rows() = Realm.getDefaultInstance().where(SingleDayData::class.java)
            .greaterThan("dayNumber", Int.MIN_VALUE).findAllSortedAsync("dayNumber", Sort.ASCENDING)

    private fun page(main: ActivityController<MainActivity>, stats: Stats): View {
        val pages = main.get().supportFragmentManager.fragments.filterIsInstance<PagesOfGraphsFragment>().first()
        // first throws if no StatsFragment shows the requested stats.
        return pages.childFragmentManager.fragments.filterIsInstance<StatsFragment>().first { it.stats == stats }.view!!
    }

    private fun text(page: View, id: Int) = (page.findViewById(id) as TextView).text.toString()
    /**
     * Gives the resource the colour dot's drawable was made from, compared with the status_red and
     * status_green mipmaps.
     */
    private fun dot(page: View) = shadowOf((page.findViewById(R.id.activity_color_dot) as ImageView).drawable).createdFromResId

    /** Draws the page's bar graph; gives the bar count, the bar labels and the average label. */
    private fun bars(page: View): Triple<Int, List<String>, String> {
        val graph = page.findViewById(R.id.bar_graph) as BarGraph
        // The graph has no parent layout here, so it is sized by hand before it is drawn.
        graph.layout(0, 0, 600, 300)
        val canvas = Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888))
        graph.draw(canvas)
        val shadow = shadowOf(canvas)
        val texts = (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
        // Exactly one line is drawn: the average line. Rectangles count the bars, and the last
        // text drawn is the average label.
        assertEquals(1, shadow.linePaintHistoryCount)
        return Triple(shadow.rectPaintHistoryCount, texts.dropLast(1), texts.last())
    }

    @Test
    fun deviceDayReportsBecomeOneRowPerDay() {
        AndroidHost.launch()
        // Coast, speed and distance arrive in hundredths or tenths: 250 becomes 2.5 s, 125 becomes
        // 1.25 s, 45 becomes 4.5 mph and 123 becomes 12.3 miles. Pushes and battery use keep their
        // values.
        report(date(0), pushesWith = 12, pushesWithout = 30, coastWith = 250, coastWithout = 125, distance = 123, speed = 45, pt = 3, sd = 7)
        val row = rows().single()
        assertEquals(dayNumber(0), row.dayNumber)
        assertEquals(listOf(12.0, 30.0, 2.5, 1.25, 4.5, 12.3, 3.0, 7.0), listOf(row.pushesWithDrive.toDouble(), row.pushesWithoutDrive.toDouble(),
                row.averageCoastSecondsWithDrive, row.averageCoastSecondsWithoutDrive, row.averageSpeedInMPH, row.distanceInMiles,
                row.batteryUsagePercentPT, row.batteryUsagePercentSD))

        // a later report of the same day replaces it; dates before 2001 or two days ahead are dropped
        report(date(0), pushesWith = 20)
        // A day in 2000 and a day three days ahead are both dropped, so the only row is today's,
        // with 20 pushes.
        report(LocalDate(2000, 6, 1).toDate())
        report(date(-3), pushesWith = 5)
        assertEquals(listOf(dayNumber(0) to 20), rows().map { it.dayNumber to it.pushesWithDrive })
    }

    @Test
    fun pagesShowTodayAgainstTheAverageWithBars() {
        val main = AndroidHost.launch()
        val push = page(main, Stats.push)
        // no day stored: the empty day
        assertEquals(listOf("0", "Pushes", "0", "0"), listOf(R.id.major_value, R.id.major_value_label, R.id.left_column_value, R.id.right_column_value).map { text(push, it) })
        // With no day stored, the push dot is red.
        assertEquals(R.mipmap.status_red, dot(push))

        report(date(60), pushesWith = 60, coastWith = 100)
        report(date(20), pushesWith = 30, coastWith = 100)
        report(date(3), pushesWith = 10, coastWith = 100)
        report(date(1), pushesWith = 20, coastWith = 100)
        report(date(0), pushesWith = 10, pushesWithout = 30, coastWith = 300, coastWithout = 100)

        // pushes: fewer than the average is green; coast: longer than the average is green
        assertEquals(listOf("40", "Without Drive", "30", "With Drive", "10"),
                listOf(R.id.major_value, R.id.left_column_header, R.id.left_column_value, R.id.right_column_header, R.id.right_column_value).map { text(push, it) })
        // Today's 40 pushes exceed every earlier day's average, so the dot is red.
        assertEquals(R.mipmap.status_red, dot(push))
        val coast = page(main, Stats.coast)
        // The major coast value is weighted by pushes: (10×3.0 + 30×1.0) / 40 = 1.5 s. Earlier
        // days averaged 1.0 s, so the dot is green.
        assertEquals(listOf("1.5 s", "Coast Time", "1.0", "3.0"), listOf(R.id.major_value, R.id.major_value_label, R.id.left_column_value, R.id.right_column_value).map { text(coast, it) })
        assertEquals(R.mipmap.status_green, dot(coast))

        // the week's bars; the average line is that of the days before today
        assertEquals(Triple(7, listOf("0", "0", "0", "0", "10", "0", "20"), "15"), bars(push))
        // The week labels are the seven days before today, oldest first: the day 3 days back shows
        // 10 and yesterday shows 20, averaging (10+20)/2 = 15.
        val week = push.findViewById(R.id.WeekButton) as Button
        val border = week.background
        val month = push.findViewById(R.id.MonthButton) as Button
        month.performClick()
        AndroidHost.idle()
        // Selecting a range moves the border drawable from the old button to the new one.
        assertSame(border, month.background)
        assertNull(week.background)
        // A month back spans 28 to 31 days, and the graph shows at least 30 bars.
        val daysInMonth = Days.daysBetween(LocalDate.now().minusMonths(1), LocalDate.now()).days
        // The month average counts only stored days before today: (30+10+20)/3 = 20.
        assertEquals(maxOf(30, daysInMonth) to "20", bars(push).let { it.first to it.third })
        (push.findViewById(R.id.YearButton) as Button).performClick()
        AndroidHost.idle()
        assertNull(month.background)
        // The year shows 12 bars, and its average takes in the day 60 days back: (60+30+10+20)/4 =
        // 30.
        assertEquals(12 to "30", bars(push).let { it.first to it.third })
    }

    @Test
    fun drivePageFollowsTheUnitAndTheMotorTicks() {
        val main = AndroidHost.launch()
        val pager = main.get().findViewById(R.id.container) as ViewPager
        // Moves to the third page without smooth scrolling, so the drive page is created at once.
        pager.setCurrentItem(2, false)
        val drive = page(main, Stats.drive)
        // placeholders until the view model answers
        assertEquals(listOf("--.- mi", "Average Speed", "--.-", "Total Distance", "--.-"),
                listOf(R.id.major_value, R.id.left_column_header, R.id.left_column_value, R.id.right_column_header, R.id.right_column_value).map { text(drive, it) })
        AndroidHost.idle()

        report(date(2), distance = 50)
        report(date(0), distance = 60, speed = 45)
        // Today shows 60 → 6.0 mi and 45 → 4.5. The total adds the earlier day: 5.0 + 6.0 = 11.0.
        assertEquals(listOf("6.0 mi", "4.5", "11.0"), listOf(R.id.major_value, R.id.left_column_value, R.id.right_column_value).map { text(drive, it) })
        assertEquals(R.mipmap.status_green, dot(drive))

        // the unit change recomputes the page; the stored motor tick count replaces the total
        main.get().smartDrive_unitMode = SmartDriveUnitMode.KILOMETERS
        // The unit is read again only when this key is emitted.
        kPrefsChanged.onNext("smartDrive_unitMode")
        AndroidHost.idle()
        // The conversion uses 1.60934 km per mile: 6.0 → 9.7, 4.5 → 7.2 and 11.0 → 17.7.
        assertEquals(listOf("9.7 km", "7.2", "17.7"), listOf(R.id.major_value, R.id.left_column_value, R.id.right_column_value).map { text(drive, it) })
        device(BLEEvent(BluetoothState.ON, MotorDistancePacket(1000000L)))
        // The key is emitted again so the page recomputes with the stored tick count.
        kPrefsChanged.onNext("smartDrive_unitMode")
        AndroidHost.idle()
        assertEquals("2.3", text(drive, R.id.right_column_value))
        assertEquals(R.mipmap.status_green, dot(drive))
        // The only earlier day, 5.0 mi, converts to 8.0 km as the average.
        assertEquals("8.0", bars(drive).third)
    }

    @Test
    fun batteryInfoAndYesterdaysDays() {
        val scheduler = TestScheduler()
        // Lets first() step the view model's timers in virtual time.
        RxJavaHooks.setOnComputationScheduler { scheduler }
        try {
            val realm = Realm.getDefaultInstance()
            // copyToRealmOrUpdate replaces the row of the same day, which the re-stores of the day
            // 2 days back below rely on.
            val store = { daysAgo: Int, miles: Double, sd: Double, pt: Double ->
                realm.beginTransaction()
                realm.copyToRealmOrUpdate(SingleDayData(dayNumber(daysAgo), date(daysAgo), distanceInMiles = miles, batteryUsagePercentSD = sd, batteryUsagePercentPT = pt))
                realm.commitTransaction()
            }
            val viewModel = RealmViewModel(RuntimeEnvironment.getApplication())
            fun <T> first(o: Observable<T>): T {
                var value: T? = null
                // Keeps only the first value emitted; later emissions are ignored.
                val s = o.subscribe { value = value ?: it }
                scheduler.advanceTimeBy(10, TimeUnit.SECONDS)
                shadowOf(Looper.getMainLooper()).idle()
                s.unsubscribe()
                // Throws if nothing was emitted within 10 virtual seconds and one looper pass.
                return value!!
            }
            // no day stored: the 0.07 default
            assertEquals(MainViewModel.BatteryInfo(0.0, 0.0, 0.07, SmartDriveUnitMode.MILES), first(viewModel.batteryInfo()))

            // the week's days with distance and battery use give miles per percent; today gives the use
            store(20, 1.0, 1.0, 0.0)
            store(3, 0.0, 5.0, 1.0)
            store(2, 1.0, 10.0, 2.0)
            store(0, 2.0, 7.0, 3.0)
            // Only the day 2 days back counts toward the ratio: 1.0 mile / 10 % = 0.1. Day 20 lies
            // outside the week, and the day 3 days back has no distance. Today supplies the use:
            // 7.0 SD and 3.0 PT.
            assertEquals(MainViewModel.BatteryInfo(7.0, 3.0, 0.1, SmartDriveUnitMode.MILES), first(viewModel.batteryInfo()))
            store(2, 25.0, 10.0, 2.0)
            // Here 25 / 10 = 2.5 comes out as 0.2, and below 0.1 / 10 = 0.01 comes out as 0.04, so
            // the ratio is held between those bounds.
            assertEquals(0.2, first(viewModel.batteryInfo()).unitsPerBatteryPercentage, 1e-9)
            store(2, 0.1, 10.0, 2.0)
            assertEquals(0.04, first(viewModel.batteryInfo()).unitsPerBatteryPercentage, 1e-9)

            // the days before today within the week, oldest first
            assertEquals(listOf(dayNumber(3) to 0.0, dayNumber(2) to 0.1),
                    first(viewModel.yesterdayDailyData()).map { it.getInt("day_number") to it.getDouble("distance_in_miles") })
        } finally {
            RxJavaHooks.reset()
        }
    }
}
