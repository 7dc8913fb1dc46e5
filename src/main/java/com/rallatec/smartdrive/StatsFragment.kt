/*
 * Shows one category of statistics (coast, drive or push) with a headline value, two labelled
 * columns, a status dot and a bar graph for a chosen week, month or year. The category comes from
 * the arguments written by newInstance, and the time frame is kept across recreation through the
 * saved-state bundle. onCreateView fills the layout with placeholders, then onViewCreated selects
 * the time frame, which moves the button border and gives the bar graph its data. onResume
 * subscribes to today's values from RealmViewModel and writes them into the same views, and
 * onPause clears those subscriptions.
 */
package com.rallatec.smartdrive

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.rallatec.smartdrive.model.Stats
import com.rallatec.smartdrive.model.TimeFrame
import com.rallatec.smartdrive.view_model.RealmViewModel
import com.zenvevik.android.rx.SubscriptionSet

import rx.Observable

import timber.log.Timber

class StatsFragment : Fragment() {
    /**
     * Keyed subscription holder: onResume puts the "stats" subscription here and onPause clears
     * it.
     */
    val disposeSet = SubscriptionSet<String>()
    var viewModel: RealmViewModel? = null
    /**
     * Defaults to Week, and is replaced by the saved value in onCreateView when the bundle holds
     * ARG_TIME_KEY.
     */
    private var timeFrame: TimeFrame = TimeFrame.Week
    /**
     * Stays coast unless the arguments hold ARG_STATS_SECTION, which onCreateView reads back.
     */
    var stats: Stats = Stats.coast

    /**
     * Holds WeekButton's layout background, reused as the border that marks the selected
     * time-frame button.
     */
    private var buttonBorder: Drawable? = null

    companion object {
        val ARG_STATS_SECTION = "StatsSection"
        val ARG_TIME_KEY = "TimeFrame"

        /**
         * The category is stored as its Int form so onCreateView can turn it back with
         * Stats.fromInt.
         */
        fun newInstance(stats: Stats): StatsFragment {
            val fragment = StatsFragment()
            val args = Bundle()
            args.putInt(ARG_STATS_SECTION, stats.toInt())
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_TIME_KEY)) {
            val timeFrameInt = savedInstanceState.getInt(ARG_TIME_KEY)
            timeFrame = TimeFrame.fromInt(timeFrameInt)
        }

        // A new view model is built on every view creation, so getDataForTimeFrame and onResume
        // use the instance made with the current view.
        viewModel = RealmViewModel(context)

        val rootView = inflater!!.inflate(R.layout.fragment_main, container, false)
        val major_value = rootView.findViewById(R.id.major_value) as TextView
        major_value.text = getString(R.string.placeholder)
        val major_value_label = rootView.findViewById(R.id.major_value_label) as TextView

        val weekButton = rootView.findViewById(R.id.WeekButton) as Button
        // The border is taken from WeekButton before its background is cleared, so all three
        // buttons start plain and only updateSelectedTimeFrame puts it back.
        buttonBorder = weekButton.background
        weekButton.setBackground(null);
        weekButton.setOnClickListener {
            updateSelectedTimeFrame(TimeFrame.Week)
        }
        val yearButton = rootView.findViewById(R.id.YearButton) as Button
        yearButton.setBackground(null);
        yearButton.setOnClickListener {
            updateSelectedTimeFrame(TimeFrame.Year)
        }
        val monthButton = rootView.findViewById(R.id.MonthButton) as Button
        monthButton.setBackground(null);
        monthButton.setOnClickListener {
            updateSelectedTimeFrame(TimeFrame.Month)
        }

        // Without this key the category stays at its default, coast.
        if (arguments.containsKey(ARG_STATS_SECTION)) {
            stats = Stats.fromInt(arguments.getInt(ARG_STATS_SECTION))
        }

        val left_column_header = rootView.findViewById(R.id.left_column_header) as TextView
        val left_column_value = rootView.findViewById(R.id.left_column_value) as TextView
        val right_column_header = rootView.findViewById(R.id.right_column_header) as TextView
        val right_column_value = rootView.findViewById(R.id.right_column_value) as TextView

        left_column_header.text = getString(R.string.no_drive)
        right_column_header.text = getString(R.string.with_drive)
       // Only placeholders are set here; real values arrive through the subscription made in
       // onResume. The push case leaves the headline as the plain placeholder set earlier.
       when (stats) {
            Stats.coast -> {
                left_column_value.text = getString(R.string.decimal_placeholder)
                right_column_value.text = getString(R.string.decimal_placeholder)

                major_value_label.text = getString(R.string.major_value_coast_label)
                major_value.text = majorValueText(getString(R.string.decimal_placeholder), getString(R.string.string_unit_suffix))
            }
            Stats.drive -> {
                left_column_header.text = getString(R.string.average_speed)
                right_column_header.text = getString(R.string.total_distance)
                left_column_value.text = getString(R.string.decimal_placeholder)
                right_column_value.text = getString(R.string.decimal_placeholder)

                // the unit suffix follows the current unit mode
                major_value_label.text = getString(R.string.major_value_drive_label)
                major_value.text = majorValueText(getString(R.string.decimal_placeholder), getString(context.smartDrive_unitMode.unitSuffix))
            }
            Stats.push -> {
                left_column_value.text = getString(R.string.placeholder)
                right_column_value.text = getString(R.string.placeholder)
                major_value_label.text = getString(R.string.major_value_push_label)
            }
        }
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, because buttonForTimeFrame and the graph lookup need view to be
        // set.
        updateSelectedTimeFrame(timeFrame)
    }

    override fun onPause() {
        super.onPause()
        disposeSet.clear()
    }

    /**
     * onResume can run after onCreateView and onViewCreated, so the views it looks up already hold
     * the placeholders.
     */
    override fun onResume() {
        super.onResume()
        val rootView = getView()
        if (rootView == null) {
            return
        }
        val major_value = rootView.findViewById(R.id.major_value) as TextView
        val major_value_label = rootView.findViewById(R.id.major_value_label) as TextView
        val left_column_header = rootView.findViewById(R.id.left_column_header) as TextView
        val left_column_value = rootView.findViewById(R.id.left_column_value) as TextView
        val right_column_header = rootView.findViewById(R.id.right_column_header) as TextView
        val right_column_value = rootView.findViewById(R.id.right_column_value) as TextView
        val status_image_view = rootView.findViewById(R.id.activity_color_dot) as ImageView
        // Copied to a local so the null check below can smart-cast it.
        val viewModel = this.viewModel
        val prefs = PreferenceManager.getDefaultSharedPreferences(getContext())

        // subscribe to top row of stats
        if (viewModel != null) {
            // Every emission for the current stats and timeFrame overwrites all six views and the
            // status dot.
            disposeSet.put("stats", viewModel.dataForToday(stats,timeFrame)
                    .subscribe(
                            { dailyStats ->
                                // For drive stats, the stored motor tick count replaces the distance when present
                                var rightColumnValue = dailyStats.rightColumnValue
                                // Only the drive category reads the preference, and it reads it
                                // again on each emission.
                                if (stats == Stats.drive) {
                                    val rightColumnValueInTicks = prefs.getLong("motorDistanceInTicks", 0L)
                                    // Only a positive stored tick count replaces the value from
                                    // dailyStats; the default of 0 when the key is absent leaves
                                    // dailyStats.rightColumnValue shown. The miles are ticks × (2π
                                    // × 3.8) / (265.714 × 63360), so 1,000,000 ticks gives
                                    // 23,876,104 / 16,835,639 ≈ 1.418 mi, shown in the chosen unit.
                                    if (rightColumnValueInTicks > 0) {
                                        // convert motor ticks to distance
                                        rightColumnValue = stats.numberFormat.format(context.smartDrive_unitMode.distanceInUnit(rightColumnValueInTicks * (2.0 * Math.PI * 3.8) / (265.714 * 63360.0)))
                                    }
                                }

                                // The labels and unit arrive as string resource ids and are
                                // resolved here; the values arrive already formatted.
                                major_value_label.text = resources.getString(dailyStats.topLabel)
                                major_value.text = majorValueText(dailyStats.topValue, resources.getString(dailyStats.topValueUnitResourceId))
                                left_column_header.text = resources.getString(dailyStats.leftColumnHeader)
                                left_column_value.text = dailyStats.leftColumnValue
                                right_column_header.text = resources.getString(dailyStats.rightColumnHeader)
                                right_column_value.text = rightColumnValue

                                // A green flag shows status_green, otherwise status_red.
                                when (dailyStats.statusIconIsGreen) {
                                    true -> status_image_view.setImageResource(R.mipmap.status_green)
                                    false -> status_image_view.setImageResource(R.mipmap.status_red)
                                }
                            },
                            { throwable ->
                                Timber.e("Error: %s", throwable.toString())
                            }
                    )
            )
        }
    }
    private fun majorValueText (value: String, unit: String): CharSequence {
        // Sets the value large and shrinks the unit twice, so ("12.5", "mi") becomes
        // <big>12.5</big><small><small>mi</small></small>.
        return Html.fromHtml("<big>"+value+"</big><small><small>"+unit+"</small></small>")
    }
    /**
     * Needs a created view, since view!! throws when there is none.
     */
    fun buttonForTimeFrame(timeFrame: TimeFrame): Button {
        return when (timeFrame) {
            TimeFrame.Week -> view!!.findViewById(R.id.WeekButton) as Button
            TimeFrame.Year -> view!!.findViewById(R.id.YearButton) as Button
            TimeFrame.Month -> view!!.findViewById(R.id.MonthButton) as Button
        }
    }
    /**
     * Clears the old button before bordering the new one; when both are the same, as on the first
     * call from onViewCreated, that button ends up bordered.
     */
    fun updateSelectedTimeFrame(timeFrame: TimeFrame) {
        buttonForTimeFrame(this.timeFrame).setBackground(null);
        this.timeFrame = timeFrame
        buttonForTimeFrame(this.timeFrame).setBackground(buttonBorder);
        val barGraph = view?.findViewById(R.id.bar_graph) as BarGraph
        // Each selection hands the graph a new observable for the chosen time frame.
        barGraph.setDataSource(getDataForTimeFrame(timeFrame))
    }
    fun getDataForTimeFrame(timeFrame: TimeFrame): Observable<BarGraph.DataSlice> {
        val viewModel = this.viewModel
        // With no view model the graph gets a single empty slice with a 0.0 average and an empty
        // label.
        return if (viewModel == null) {
            Observable.just(BarGraph.DataSlice(emptyArray(), emptyArray(), 0.0, ""))
        } else {
            val dataPoints = viewModel.dataFor(timeFrame, stats)
            // Turns each emitted list of data points into an array of their values.
            val values = dataPoints.map { it.map { it.value }.toTypedArray() }
            val todayStat = viewModel.dataForToday(stats,timeFrame)
            val numberFormatter = stats.numberFormat
            // Emits once both sources have emitted and again whenever either emits. The average is
            // the third component of today's stats, and the point labels and average label all use
            // stats.numberFormat.
            Observable.combineLatest(
                    todayStat,
                    values,
                    {(_, _, average), points ->
                        BarGraph.DataSlice(
                                points,
                                points.map { numberFormatter.format(it) }.toTypedArray(),
                                average, numberFormatter.format(average))
                    }
            )
        }
    }

    /**
     * Saves the selected time frame as an Int, which onCreateView reads back with
     * TimeFrame.fromInt.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        val timeFrameInt = timeFrame.toInt()
        if (outState != null) {
            outState.putInt(ARG_TIME_KEY, timeFrameInt)
        }
    }
}
