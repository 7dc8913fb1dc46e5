/*
 * Exercises the journey map screen and the journey model under Robolectric. The map is opened from
 * the main screen with a simulated wristband connected, and GPS fixes are fed through the shadow
 * LocationManager. Markers, polylines, camera and buttons are checked as a journey is started,
 * paused, resumed, finished and shared. Other tests cover the permission prompt, a location
 * service that cannot connect, the stats texts, Parcel round trips and the mock location service.
 * The computation scheduler is replaced by a TestScheduler, so timed work runs only when the clock
 * is advanced.
 */
package com.rallatec.smartdrive.map

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Parcel
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.rallatec.android.rx.mocks.RxMockLocationService
import com.rallatec.android.rx.model.Location
import com.rallatec.android.rx.service.RxGeoLocationService
import com.rallatec.smartdrive.AndroidHost
import com.rallatec.smartdrive.R
import com.rallatec.devices.Wristband
import com.rallatec.smartdrive.hardware.JourneyInfoPacket
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.model.Journey
import com.rallatec.smartdrive.model.JourneyInfo
import com.rallatec.smartdrive.model.JourneySegment
import com.rallatec.smartdrive.sharing.MapShareActivity
import com.zenvevik.mocks.LocationServiceApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.concurrent.TimeUnit
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler

@RunWith(RobolectricTestRunner::class)
class JourneyMapTest {
    /**
     * Getters rather than stored values, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    /**
     * Rises by 5000 ms with each fix, so fixes carry strictly increasing times.
     */
    private var fixTime = 0L
    private val wristband by lazy { Wristband() }
    private val clock = TestScheduler() // the screen's one-second updater ticks only when told
    private lateinit var mapsScreen: ActivityController<MapsActivity>

    @Before
    fun forgetLocationServices() {
        // Every computation-scheduler request now gets the test clock; stopClock removes the hook
        // after each test.
        RxJavaHooks.setOnComputationScheduler { clock }
        // Both location services keep a default instance in a static field; clearing both makes
        // each test build fresh services instead of reusing ones tied to an earlier test's
        // application.
        RxGeoLocationService::class.java.getDeclaredField("_default").apply { isAccessible = true }.set(null, null)
        RxMockLocationService._defaultInstance = null
    }

    @After
    fun stopClock() = RxJavaHooks.setOnComputationScheduler(null)

    /** Map My Journey on the main screen with the wristband connected, as a user opens the map. */
    private fun openMap(locationAllowed: Boolean = true): MapsActivity {
        val main = AndroidHost.launch().get()
        // Denied before the map opens, so the screen starts without location permission.
        if (!locationAllowed) shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wristband.connect()
        AndroidHost.idle()
        main.toggleMap(View(main))
        AndroidHost.idle()
        // Walks the started activities until the MapsActivity intent, skipping any others the main
        // screen started. If none is found, first throws once the sequence reaches null.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component!!.className == MapsActivity::class.java.name }
        mapsScreen = Robolectric.buildActivity(MapsActivity::class.java, intent).setup()
        val maps = mapsScreen.get()
        // Lets the screen's one-second updater run once before the test looks at the screen.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        AndroidHost.idle()
        return maps
    }

    private fun mapOn(maps: MapsActivity): GoogleMap {
        var map: GoogleMap? = null
        // The map arrives through a callback run on the looper, hence the idle before reading it;
        // map!! fails if it never came.
        maps.mapFragment!!.getMapAsync { map = it }
        AndroidHost.idle()
        return map!!
    }

    private fun fix(lat: Double, lon: Double, accuracy: Float = 5f) {
        fixTime += 5000 // the location service asks for a fix every 5 s
        shadowOf(locationManager).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = lon
            it.accuracy = accuracy
            it.time = fixTime
            // Elapsed realtime matches the fix time in nanoseconds: 5000 ms becomes 5,000,000,000
            // ns.
            it.elapsedRealtimeNanos = fixTime * 1000000
        })
        AndroidHost.idle()
    }

    private fun click(maps: MapsActivity, id: Int) {
        maps.findViewById<View>(id).performClick()
        AndroidHost.idle()
    }

    private fun text(maps: MapsActivity, id: Int) = maps.findViewById<TextView>(id).text.toString()
    private fun shown(maps: MapsActivity, id: Int) = maps.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Points from all polylines with duplicates removed, so a point appearing in more than one
     * polyline counts once.
     */
    private fun pathPoints(map: GoogleMap) = map.polylines.flatMap { it.points }.distinct()

    @Test
    fun journeyIsMappedPausedResumedFinishedAndShared() {
        val maps = openMap()
        // before any fix, a brand new journey offers only New and Dismiss
        assertEquals(listOf(R.id.map_new_journey_button, R.id.map_dismiss_button), listOf(R.id.map_new_journey_button,
                R.id.map_pause_journey_button, R.id.map_resume_journey_button, R.id.map_finish_journey_button,
                R.id.map_share_button, R.id.map_dismiss_button).filter { shown(maps, it) })
        val map = mapOn(maps)
        var journey: Journey? = null
        // Keeps the latest journey from the shared client so the test can check the model behind
        // the screen.
        RxSmartDriveServiceType.getOrCreateSharedServiceClient(app).journey.subscribe { journey = it }

        fix(45.0, -75.0)
        fix(45.01, -75.0, accuracy = 2000f) // too rough to follow: only the user's marker moves
        // The user's marker follows every fix. The camera stays on the last accurate fix, at the
        // map's maximum zoom less 6.
        assertEquals(LatLng(45.01, -75.0), map.markers.single().position)
        assertEquals(LatLng(45.0, -75.0), map.target)
        assertEquals(map.getMaxZoomLevel() - 6, map.zoom)
        // An accurate fix at the start position again; the journey started next begins its path
        // here.
        fix(45.0, -75.0)

        click(maps, R.id.map_new_journey_button)
        assertTrue(journey!!.isMapping)
        assertTrue(shown(maps, R.id.map_pause_journey_button) && !shown(maps, R.id.map_new_journey_button))
        fix(45.001, -75.0)
        fix(45.002, -75.0)
        // Three points: the fix from before New plus the two since, because the path starts at the
        // user's position.
        assertEquals(3, pathPoints(map).size)
        assertEquals(LatLng(45.002, -75.0), map.target)
        // Pushes from the wristband's journey info reach the journey model.
        wristband.send(JourneyInfoPacket(42, 3, 51))
        AndroidHost.idle()
        assertEquals(42, journey!!.journeyInfo.pushes)

        click(maps, R.id.map_pause_journey_button)
        assertTrue(journey!!.isPaused)
        // While the journey is paused, a fix adds nothing: the path and the segment's three
        // locations are unchanged.
        fix(45.003, -75.0)
        assertEquals(3, pathPoints(map).size)
        assertEquals(3, journey!!.segments.single().locations.size)

        click(maps, R.id.map_resume_journey_button)
        fix(45.004, -75.0)
        // Resuming opens a second segment, drawn as its own polyline.
        assertEquals(2, journey!!.segments.size)
        assertEquals(2, map.polylines.size)

        click(maps, R.id.map_finish_journey_button)
        assertTrue(journey!!.isFinished)
        assertTrue(shown(maps, R.id.total_pushes) && shown(maps, R.id.average_speed) && shown(maps, R.id.map_share_button))
        assertEquals("42", text(maps, R.id.total_pushes))
        // One decimal place, with digits and commas before the point.
        assertTrue(text(maps, R.id.average_speed).matches(Regex("[0-9,]+\\.[0-9]")))
        // the camera fits the whole path: centred on it, every point in view, the path filling most of it
        val visible = map.projection.visibleRegion.latLngBounds
        // The path runs from 45.0 to 45.004, so its centre latitude is 45.002.
        assertEquals(45.002, map.target.latitude, 0.0001)
        assertTrue(pathPoints(map).all { it.latitude in visible.southwest.latitude..visible.northeast.latitude })
        // The path's half-height is 0.002 degrees; a view half-height under 0.004 means the path
        // spans more than half of the visible height.
        assertTrue(0.004 > (visible.northeast.latitude - visible.southwest.latitude) / 2)

        click(maps, R.id.map_share_button)
        // The share button starts MapShareActivity, which starts a chooser wrapping an ACTION_SEND
        // intent and then finishes itself.
        val shareIntent = shadowOf(maps).nextStartedActivity
        val share = Robolectric.buildActivity(MapShareActivity::class.java, shareIntent).setup().get()
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text reuses the screen's distance and time texts, with the distance given in
        // miles.
        assertTrue(shared, shared.contains(text(maps, R.id.journey_distance) + " miles in " + text(maps, R.id.journey_time)))
        assertTrue(shared, shared.contains("42 pushes") && shared.contains("average speed " + text(maps, R.id.average_speed)))
        assertTrue(share.isFinishing)
    }

    @Test
    fun locationPermissionIsAskedAfterTheWarningAndAskedAgainAfterANo() {
        val maps = openMap(locationAllowed = false)
        val map = mapOn(maps)
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        // The first pass answers No and the second Yes, so after a refusal the warning must come
        // back before the permission is asked again.
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val warning = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(warning.isShowing)
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AndroidHost.idle()
            val request = shadowOf(maps).lastRequestedPermission
            assertEquals(listOf(fine), request.requestedPermissions.toList())
            // Granting in the shadow keeps later permission checks in line with the answer passed
            // to the callback.
            if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(fine)
            maps.onRequestPermissionsResult(request.requestCode, arrayOf(fine), intArrayOf(answer))
            AndroidHost.idle()
        }
        // After the grant no warning is still showing, and fixes reach the marker.
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing)
        fix(45.0, -75.0)
        assertEquals(LatLng(45.0, -75.0), map.markers.single().position)
    }

    @Test
    fun aRefusedConnectionShowsTheDefaultLocationAndIsTriedAgainOnReturn() {
        // With no GPS provider, the location service cannot connect when the map opens.
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER)
        val maps = openMap()
        val map = mapOn(maps)
        // Without a connection, the marker sits at a fixed default position.
        assertEquals(LatLng(42.987, -81.2432), map.markers.single().position)

        // back on the map after leaving it, the service starts over a second later and connects
        mapsScreen.pause()
        // The provider is enabled while the screen is paused; resuming plus one second on the test
        // clock lets the service start over.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        mapsScreen.resume()
        AndroidHost.idle()
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        AndroidHost.idle()
        fix(45.0, -75.0)
        assertEquals(LatLng(45.0, -75.0), map.markers.single().position)
    }

    @Test
    fun journeyTextsAndRules() {
        val maps = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        val start = Date(0)
        // The first segment covers 0.01 degrees of longitude on the equator and the second 0.0099.
        // The jump from 0.01 to 0.02 between them is not counted, which gives 1111.9 m + 1100.8 m.
        val first = JourneySegment(arrayOf(Location(0.0, 0.0), Location(0.0, 0.01)), start, Date(125400))
        // Both segments start at time zero, so their durations add up as 125.4 s and 3600 s
        // regardless of overlap.
        val second = JourneySegment(arrayOf(Location(0.0, 0.02), Location(0.0, 0.0299)), start, Date(3600000))
        val finished = Journey(arrayOf(first, second), Journey.JourneyState.FINISHED, JourneyInfo(12, 0.0, 0.0))
        maps.updateStatsFrom(finished)
        // 125.4 s + 3600 s; 1111.9 m + 1100.8 m = 1.3749 miles, truncated
        assertEquals("62:05", text(maps, R.id.journey_time))
        assertEquals("1.37", text(maps, R.id.journey_distance))
        assertEquals("12", text(maps, R.id.total_pushes))
        assertEquals("1.3", text(maps, R.id.average_speed)) // 1.3749 miles in 1.0348 h

        // standing still adds nothing, where rounding would give NaN
        assertEquals(0.0, JourneySegment(arrayOf(Location(43.7, -79.4), Location(43.7, -79.4)), start, null).lengthInMeters(), 0.0)

        // The same first segment lasting 0.999 s: the time shows 0:00 and the average speed is
        // 0.0, even though the segment covers over a kilometre.
        val instant = Journey(arrayOf(JourneySegment(first.locations, start, Date(999))), Journey.JourneyState.FINISHED, JourneyInfo(0, 0.0, 0.0))
        assertEquals(0.0, instant.averageSpeed(), 0.0)
        maps.updateStatsFrom(instant)
        assertEquals("0:00", text(maps, R.id.journey_time))
        assertEquals("0.0", text(maps, R.id.average_speed))

        // A journey still in progress: one new segment holding a single location that has a third
        // value.
        val open = Journey.newJourney().journeyWithNewSegment().addLocation(Location(1.0, 2.0, 3.0))
        for (journey in listOf(finished, open)) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(journey, 0)
            parcel.setDataPosition(0)
            val copy = parcel.readParcelable<Journey>(Journey::class.java.classLoader)!!
            assertEquals(journey.journeyState, copy.journeyState)
            assertEquals(journey.journeyInfo, copy.journeyInfo)
            // Locations are an array, whose equals compares references, so each segment is
            // compared as a list of its locations plus its start and end times.
            assertEquals(journey.segments.map { Triple(it.locations.toList(), it.startTime, it.endTime) },
                    copy.segments.map { Triple(it.locations.toList(), it.startTime, it.endTime) })
        }
    }

    @Test
    fun mockLocationServiceFollowsTheMockLocationApp() {
        AndroidHost.reset()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        RxMockLocationService().initLocationServiceIfNecessary(app, activity)
        // Without the mock location app installed, initialisation finds no matching service and
        // shows this toast.
        assertEquals("Cannot find a matching service!", ShadowToast.getTextOfLatestToast())

        // The feed lives in a companion object and is replayed on every register, so it is cleared
        // to keep bundles from earlier tests out.
        LocationServiceApp.feed.bundles.clear()
        LocationServiceApp.install()
        val service = RxMockLocationService.getDefaultInstance()
        service.initLocationServiceIfNecessary(app, activity)
        val seen = ArrayList<Location>()
        service.trackedLocation().subscribe { seen.add(it) }
        AndroidHost.idle()
        LocationServiceApp.feedLocation(45.0, -75.0, 4.0)
        LocationServiceApp.feedLocation(45.1, -75.1, 6.0)
        AndroidHost.idle()
        // Each fed bundle reaches the subscriber as a Location with the same latitude, longitude
        // and accuracy, in feed order.
        assertEquals(listOf(Location(45.0, -75.0, 4.0), Location(45.1, -75.1, 6.0)), seen)
    }
}
