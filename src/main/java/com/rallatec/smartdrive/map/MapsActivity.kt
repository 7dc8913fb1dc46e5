/*
 * Shows a live journey on a map, with its statistics and buttons to start, pause, resume, finish,
 * share and dismiss it. onCreate wires the views, and getMapAsync fills mMap later. onResume
 * combines the tracked location, the service's journey stream and a one-second ticker, so
 * onLocationUpdate runs on the main thread once all three have emitted. onLocationUpdate moves the
 * marker, plots paths or centres the map depending on accuracy and journey state, and refreshes
 * the statistics. Button handlers set visibilities at once; later updates reset them from the
 * journey's state.
 */
package com.rallatec.smartdrive.map

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.rallatec.android.rx.interfaces.RxLocationServiceType
import com.rallatec.android.rx.model.Location
import com.rallatec.android.rx.model.UserInteractionRequired
import com.rallatec.android.rx.service.RxGeoLocationService
import com.rallatec.smartdrive.R
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.model.Journey
import com.rallatec.smartdrive.sharing.MapShareActivity
import com.zenvevik.android.rx.SubscriptionSet
import android.support.v4.app.FragmentActivity
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Converts the location library's Location, from its lat and lon, into a map LatLng.
 */
val Location.latLng: LatLng
    get() = LatLng(lat,lon)

class MapsActivity : FragmentActivity(), OnMapReadyCallback, MapFragment.MapInteractionListener {

    // Only a permission result carrying this request code, with a first result of granted,
    // re-creates the location service.
    private val MM_PERMISSIONS_REQUEST_FINE_LOCATION = 111

    // Replaced on every resume and after a granted location permission.
    var locationService: RxLocationServiceType? = null
    private var mMap: GoogleMap? = null
    var mapFragment: MapFragment? = null
    // False until the camera first moves for a journey. newJourney resets it, so each new journey
    // zooms in once before later updates only pan.
    private var haveInitiallyZoomed = false
    // Reference point for the distance used by the accuracy check. While it is null,
    // onLocationUpdate uses 10000 as the distance.
    private var lastLocation: Location? = null


    // Member extension for the platform's Location, separate from the top-level latLng property
    // for the library's Location.
    fun android.location.Location.latLng(): LatLng {
        return LatLng(this.latitude, this.longitude)
    }

    /*******************************************************************************
     * Activity Lifecycle
     ******************************************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.rallatec.smartdrive.R.layout.activity_maps)

        // Obtain the MapFragment and get notified when the map is ready to be used.
        mapFragment = supportFragmentManager.findFragmentById(com.rallatec.smartdrive.R.id.map) as MapFragment
        // mMap is filled later in onMapReady. Until then, onLocationUpdate draws and updates
        // nothing.
        mapFragment?.getMapAsync(this)

        total_pushes = findViewById(R.id.total_pushes) as TextView?
        average_speed = findViewById(R.id.average_speed) as TextView?
        total_pushes_label = findViewById(R.id.total_pushes_label) as TextView?
        average_speed_label = findViewById(R.id.average_speed_label) as TextView?

        journey_distance = findViewById(R.id.journey_distance) as TextView?
        journey_time = findViewById(R.id.journey_time) as TextView?

        resumeButton = findViewById(R.id.map_resume_journey_button)
        resumeButton?.setOnClickListener { this.resumeJourney() }
        finishButton = findViewById(R.id.map_finish_journey_button)
        finishButton?.setOnClickListener { this.finishJourney() }

        pauseButton = findViewById(R.id.map_pause_journey_button)
        pauseButton?.setOnClickListener { this.pauseJourney() }

        dismissButton = findViewById(R.id.map_dismiss_button)
        dismissButton?.setOnClickListener { this.finish() }

        shareButton = findViewById(R.id.map_share_button)
        // Does nothing until a finished journey sets its own listener
        shareButton?.setOnClickListener { }

        newJourneyButton = findViewById(R.id.map_new_journey_button)
        // The `!!` means the layout must contain this button.
        newJourneyButton!!.setOnClickListener { this.newJourney() }
        // Until the journey stream delivers a journey, the screen shows the brand-new layout.
        updateVisibilities(Journey.JourneyState.BRAND_NEW)
    }

    override fun onPause() {
        super.onPause()
        // Stops location and journey updates while the activity is hidden; onResume subscribes
        // again under the same keys.
        disposeSet.clear()
    }

    override fun onResume() {
        super.onResume()
        createLocationService()

        val locationService = this.locationService
        if (locationService != null) {
            val smartDriveService = RxSmartDriveServiceType.getOrCreateSharedServiceClient(this)
            // Starting with a fresh journey lets combineLatest emit before the service sends its
            // first journey.
            val journey = smartDriveService.journey.startWith(Journey.newJourney())
            // The ticker first fires after one second and then every second. It makes
            // combineLatest re-run onLocationUpdate even when location and journey are unchanged,
            // for example to refresh the elapsed time.
            val updater = Observable.interval(1, 1, TimeUnit.SECONDS)

            // The counter is dropped; only the location and journey reach onLocationUpdate.
            // observeOn moves the work to the main thread because it touches views and the map.
            disposeSet["location_and_journey"] = Observable.combineLatest(locationService.trackedLocation(), journey, updater, { loc, journey, counter -> Pair(loc, journey) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pair -> onLocationUpdate(pair.component1(), pair.component2()) }
            (locationService as? RxGeoLocationService)?.let {
                disposeSet["location_query"] = it.shouldPrepareUserForLocationQuery()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { interaction -> prepareUserForLocationQuery(interaction) }
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The result goes to the location service first, and then a granted fine-location request
        // builds the service again.
        locationService?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MM_PERMISSIONS_REQUEST_FINE_LOCATION && grantResults.isNotEmpty()
            && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
            createLocationService()
        }
    }


    /*******************************************************************************
     * Private
     ******************************************************************************/

    private fun createLocationService() {
        val locationService = RxLocationServiceType.getDefaultInstance()
        locationService.initLocationServiceIfNecessary(this, this)
        this.locationService = locationService
    }

    private var locationQueryDialog: AlertDialog? = null

    // The warning a new answer replaces is dismissed; OK tells the location service to ask.
    private fun prepareUserForLocationQuery(interaction: UserInteractionRequired) {
        locationQueryDialog?.dismiss()
        val message = when (interaction) {
            UserInteractionRequired.WARN_USER_WE_ARE_ABOUT_TO_ASK ->
                "To draw your journey on the map, the app will now ask for your location."
            UserInteractionRequired.EXPLAIN_THAT_THEY_SHOULD_HAVE_SAID_YES ->
                "Without your location your journey cannot be drawn on the map. Please allow it when asked."
            // Returning here comes after the dismissal above, so this case closes any open warning
            // without showing a new one.
            UserInteractionRequired.NO_INTERACTION_REQUIRED -> return
        }
        locationQueryDialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> locationService?.userIsPreparedForLocationQuery() }
            .show()
    }

    // A fix passes when its accuracy is under a tenth of the distance moved. After moving 50 m,
    // accuracy must be under 5.
    private fun passingAccuracy(accuracy: Double, distance: Double) : Boolean {
        return accuracy < distance / 10;
    }

    /*******************************************************************************
     * Actions
     ******************************************************************************/

    fun onLocationUpdate(location: Location, journey: Journey) {
        val accuracy = location.accuracy
        // With no previous location the distance is 10000, so any fix with accuracy under 1000
        // passes.
        val distance: Double = lastLocation?.let { location.distanceTo(it) } ?: 10000.0

        val map = mMap
        val mapFragment = this.mapFragment
        // Nothing is drawn or updated until both the map and the fragment exist.
        if (map != null && mapFragment != null) {
            val loc = location.latLng
            // The marker moves on every update, even when the fix fails the accuracy check.
            mapFragment.addUserMarker(map, loc)
            if (passingAccuracy(accuracy, distance)) {
                if (journey.isMapping && !journey.isPaused) {
                    val segmentPathList = journey.segmentPathList
                    // The first plot of a journey zooms in to its end, and later plots keep the
                    // zoom and pan to the newest point.
                    mapFragment.plotDirections(map, segmentPathList, if (haveInitiallyZoomed) MapZoomBehavior.NO_ZOOM else MapZoomBehavior.ZOOM_TO_END)
                    haveInitiallyZoomed = true
                } else if (!journey.isFinished) {
                    // A journey that is not mapping, or is paused, and not finished only centres
                    // on the user. It zooms in on the first such move.
                    mapFragment.centerMapOnUserLocation(map, loc, !haveInitiallyZoomed)
                    haveInitiallyZoomed = true
                }
            }

            // A finished journey is re-plotted and fitted on every update, whatever the accuracy,
            // so it stays fully in view.
            if (journey.isFinished) {
                val segmentPathList = journey.segmentPathList
                mapFragment.plotDirections(map, segmentPathList, MapZoomBehavior.ZOOM_TO_FIT_PATH)
            }

            updateStatsFrom(journey)
        }
    }


    var journey_time: TextView? = null
    var journey_distance: TextView? = null
    var total_pushes: TextView? = null
    var total_pushes_label: TextView? = null
    var average_speed_label: TextView? = null
    var average_speed: TextView? = null
    var dismissButton: View? = null
    var finishButton: View? = null
    var resumeButton: View? = null
    var pauseButton: View? = null
    var shareButton: View? = null
    var newJourneyButton: View? = null



    // The push and speed statistics are visible only in FINISHED. The PAUSED branch uses `!!`, so
    // those four buttons must exist.
    fun updateVisibilities(journeyState : Journey.JourneyState) {
        when (journeyState) {
            Journey.JourneyState.BRAND_NEW -> {
                shareButton?.setVisibility(View.GONE)
                newJourneyButton?.setVisibility(View.VISIBLE)
                resumeButton?.setVisibility(View.GONE)
                finishButton?.setVisibility(View.GONE)
                pauseButton?.setVisibility(View.GONE)
                average_speed?.setVisibility(View.GONE)
                total_pushes?.setVisibility(View.GONE)
                average_speed_label?.setVisibility(View.GONE)
                total_pushes_label?.setVisibility(View.GONE)
            }
            Journey.JourneyState.STARTED -> {
                shareButton?.setVisibility(View.GONE)
                newJourneyButton?.setVisibility(View.GONE)
                resumeButton?.setVisibility(View.GONE)
                finishButton?.setVisibility(View.VISIBLE)
                pauseButton?.setVisibility(View.VISIBLE)
                average_speed?.setVisibility(View.GONE)
                total_pushes?.setVisibility(View.GONE)
                average_speed_label?.setVisibility(View.GONE)
                total_pushes_label?.setVisibility(View.GONE)
            }
            Journey.JourneyState.PAUSED-> {
                shareButton?.setVisibility(View.GONE)
                newJourneyButton!!.setVisibility(View.GONE)
                resumeButton!!.setVisibility(View.VISIBLE)
                finishButton!!.setVisibility(View.VISIBLE)
                pauseButton!!.setVisibility(View.GONE)
                average_speed?.setVisibility(View.GONE)
                total_pushes?.setVisibility(View.GONE)
                average_speed_label?.setVisibility(View.GONE)
                total_pushes_label?.setVisibility(View.GONE)
            }
            Journey.JourneyState.FINISHED-> {
                shareButton?.setVisibility(View.VISIBLE)
                newJourneyButton?.setVisibility(View.VISIBLE)
                resumeButton?.setVisibility(View.GONE)
                finishButton?.setVisibility(View.GONE)
                pauseButton?.setVisibility(View.GONE)
                average_speed?.setVisibility(View.VISIBLE)
                total_pushes?.setVisibility(View.VISIBLE)
                average_speed_label?.setVisibility(View.VISIBLE)
                total_pushes_label?.setVisibility(View.VISIBLE)
            }
        }
    }

    // Subscribing sends the command, and its result is ignored. The buttons switch to STARTED
    // straight away instead of waiting for the journey stream.
    fun newJourney() {
        val smartDriveService = RxSmartDriveServiceType.getOrCreateSharedServiceClient(this)
        smartDriveService.startJourney().subscribe()
        haveInitiallyZoomed = false
        updateVisibilities(Journey.JourneyState.STARTED)
    }

    fun pauseJourney() {
        val smartDriveService = RxSmartDriveServiceType.getOrCreateSharedServiceClient(this)
        smartDriveService.pauseJourney().subscribe()
        updateVisibilities(Journey.JourneyState.PAUSED)
    }

    fun resumeJourney() {
        val smartDriveService = RxSmartDriveServiceType.getOrCreateSharedServiceClient(this)
        smartDriveService.unpauseJourney().subscribe()
        updateVisibilities(Journey.JourneyState.STARTED)
    }

    fun finishJourney() {
        val smartDriveService = RxSmartDriveServiceType.getOrCreateSharedServiceClient(this)
        smartDriveService.stopJourney().subscribe()
        updateVisibilities(Journey.JourneyState.FINISHED)
    }

    // A null journey changes nothing. Otherwise the visibilities follow the journey's own state,
    // overriding what a button handler set.
    fun updateStatsFrom(journey: Journey?) {
        journey?.let {
            updateVisibilities(it.journeyState)
            if (it.isFinished)
            {
                // Re-set on every update of a finished journey, so the share button always shares
                // the latest journey object.
                shareButton?.setOnClickListener( { this.shareJourney(journey) })
            }
            // Pushes and average speed are written only when the journey is not mapping.
            if (!it.isMapping) {
                var totalPushesText: String = "---"
                // A count of zero or less shows ---.
                if (it.journeyInfo.pushes > 0) {
                    totalPushesText = it.journeyInfo.pushes.toString()
                }
                total_pushes?.setText(totalPushesText)

                val df = DecimalFormat.getInstance()
                df.setMinimumFractionDigits(1)
                df.setMaximumFractionDigits(1)
                // RoundingMode.DOWN truncates, so an average of 3.79 shows as 3.7, and NaN shows
                // as 0.0. The default-locale format may use a comma as the separator.
                df.setRoundingMode(RoundingMode.DOWN)
                val averageSpeed: Double = it.averageSpeed()
                if (averageSpeed.isNaN()) {
                    average_speed?.setText(df.format(0.0))
                }
                else {
                    average_speed?.setText(df.format(it.averageSpeed()))
                }

            }
            // The elapsed time is divided by 1000 and split into minutes and seconds. 125000 gives
            // 125, shown as 2:05. Minutes are not capped, so 3725000 shows 62:05.
            val time = it.elapsedTime() / 1000
            val minutes = time / 60
            val seconds = time % 60
            val str = String.format("%d:%02d", minutes, seconds)
            journey_time?.setText(str)

            val distanceInMeters = it.distanceInMeters()
            val df = DecimalFormat.getInstance()
            df.setMinimumFractionDigits(2)
            df.setMaximumFractionDigits(2)
            // Truncating to two places means 2414 m, just under one and a half miles, shows as
            // 1.49.
            df.setRoundingMode(RoundingMode.DOWN)
            if (distanceInMeters.isNaN()) {
                journey_distance?.setText(df.format(0.0))
            }
            else {
                // Meters to miles
                journey_distance?.setText(df.format(distanceInMeters / 1609.34))
            }
        }
    }

    fun shareJourney(journey: Journey) {
        val shareIntent = Intent(applicationContext, MapShareActivity::class.java)
        // Passing the journey as an Intent extra requires Journey to be Parcelable or
        // Serializable.
        shareIntent.putExtra(MapShareActivity.SHARE_JOURNEY, journey)
        startActivity(shareIntent)
    }

    /*******************************************************************************
     * Interfaces
     ******************************************************************************/

    override fun onMapReady(googleMap: GoogleMap) {
        // Stored for onLocationUpdate, which skips drawing while this is null.
        this.mMap = googleMap
    }

    // Keyed by name so onResume can file each subscription; onPause clears it.
    val disposeSet: SubscriptionSet<String> = SubscriptionSet()
}
