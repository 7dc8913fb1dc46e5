/*
 * Wraps the fused location provider from Google Play Services in an RxJava stream that is driven
 * by a state machine. Each value of the state subject runs through the map in makeTrackedLocation.
 * There it may ask for permission, prompt the user through _shouldPrepareUserForLocationQuery,
 * connect the client or request updates, and it then emits the latest location. GoogleApiClient
 * callbacks and permission results change state at once with transitionToState. Steps inside the
 * pipeline post their changes to the main looper instead. canTransitionToStateFromState gates
 * every change. Callers must call initLocationServiceIfNecessary before trackedLocation, and must
 * forward permission results and the user's acknowledgement.
 */
package com.rallatec.android.rx.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.rallatec.android.rx.interfaces.RxLocationServiceType
import com.rallatec.android.rx.model.Location
import com.rallatec.android.rx.model.UserInteractionRequired
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.BehaviorSubject
import timber.log.Timber

class RxGeoLocationService : RxLocationServiceType,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private var context: Context? = null
    private var activity: Activity? = null
    private var client: GoogleApiClient? = null
    /**
     * Last known location, set by onLocationChanged or by the CONNECTION_FAILED branch. Every
     * state emission maps to this value, so any transition re-emits it.
     */
    private var location: Location? = null

    /**
     * Cached hot stream, built once by makeTrackedLocation and shared by all subscribers.
     */
    private var trackedLocation: Observable<Location>? = null

    /**
     * Starts at DONT_KNOW, and INITIALIZED is the only state that accepts DONT_KNOW as its
     * predecessor, so initialization must happen before anything else can move.
     */
    private var state = BehaviorSubject<State>(State.DONT_KNOW)

    enum class State {
        DONT_KNOW,
        INITIALIZED,
        NOT_AUTHORIZED,                                          // We need authorization but don't have it yet
        NOT_AUTHORIZED_HAVE_WARNED_USER,                         // We are about to ask for authorization
        NOT_AUTHORIZED_NEEDING_USER_INTERACTION,                 // We need authorization AND we have asked before
        NOT_AUTHORIZED_USER_HAS_ACKNOWLEDGED_WARNING_SO_WE_CAN_ASK, // User says they're ready, consider them told
        AUTHORIZATION_REQUESTED,                                 // We've asked
        NOT_AUTHORIZED_USER_DENIED,                              // We've asked and they've said no
        AUTHORIZED_BUT_NOT_CONNECTED,
        AUTHORIZED_WAITING_FOR_CONNECTION,
        CONNECTED,
        CONNECTION_FAILED,
        CONNECTED_WAITING_FOR_LOCATION,
        LOCATION_OBTAINED,
        WAITING_FOR_DISCONNECTION,
        DISCONNECTED,
        WAITING_FOR_TOMORROW
    }

    /**
     * Prompts for the UI. The starting value means a new subscriber gets NO_INTERACTION_REQUIRED
     * at once if no prompt has been pushed yet.
     */
    private var _shouldPrepareUserForLocationQuery = BehaviorSubject<UserInteractionRequired>(UserInteractionRequired.NO_INTERACTION_REQUIRED)

    // MARK: - singleton

    companion object {
        // Request code passed to requestPermissions and matched again in
        // onRequestPermissionsResult.
        val LOCATION_PERMISSION_RESULT = 42

        private var _default: RxGeoLocationService? = null

        // Created on first access and then reused for every later call.
        val defaultInstance: RxGeoLocationService
            get() {
                if (_default == null) {
                    _default = RxGeoLocationService()
                }

                return _default as RxGeoLocationService
            }
    }

    /**
     * Runs its body only while context is null, so later calls with another context or activity
     * are ignored. The GoogleApiClient is built here, before the DONT_KNOW to INITIALIZED
     * transition.
     */
    private fun initLocationService(inContext: Context, inActivity: Activity) {
        if (context == null) {
            context = inContext
            activity = inActivity

            client = GoogleApiClient.Builder(inContext)
                    .addApi(LocationServices.API)
                    .addOnConnectionFailedListener(this)
                    .addConnectionCallbacks(this)
                    .build()

            transitionToState(State.INITIALIZED)
        }
    }

    override fun initLocationServiceIfNecessary(inContext: Context, inActivity: Activity) {
        if (activity == null) {
            initLocationService(inContext, inActivity)
        }
    }

    /**
     * Ignores other request codes. If fine location is not in permissions, no transition happens.
     * A grant moves AUTHORIZATION_REQUESTED to AUTHORIZED_BUT_NOT_CONNECTED. A denial moves it to
     * NOT_AUTHORIZED_USER_DENIED, which the pipeline then turns into
     * NOT_AUTHORIZED_NEEDING_USER_INTERACTION.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION_RESULT) {
            val locKey: String = Manifest.permission.ACCESS_FINE_LOCATION

            var foundPermission = false
            var permissionGranted = false
            var i = 0
            while (i < permissions.size) {
                val permission = permissions[i]
                // An empty grantResults counts as PERMISSION_DENIED.
                val grantResult = if (grantResults.size > 0) grantResults[0] else PackageManager.PERMISSION_DENIED

                if (permission == locKey) {
                    foundPermission = true
                    permissionGranted = grantResult == PackageManager.PERMISSION_GRANTED
                    break
                }

                i++
            }

            if (foundPermission) {
                if (permissionGranted) {
                    transitionToState(State.AUTHORIZED_BUT_NOT_CONNECTED)
                } else {
                    transitionToState(State.NOT_AUTHORIZED_USER_DENIED)
                }
            }
        }
    }

    /**
     * If this is called before initialization, the stream that gets cached is an error stream, and
     * that same stream is returned on every later call.
     */
    override fun trackedLocation(): Observable<Location> {
        if (trackedLocation == null) {
            synchronized(this) {
                trackedLocation = makeTrackedLocation()
            }
        }

        return trackedLocation!!
    }

    /**
     * The subject replays its latest prompt to each new subscriber. The hooks only log.
     */
    fun shouldPrepareUserForLocationQuery(): Observable<UserInteractionRequired> {
        return _shouldPrepareUserForLocationQuery
            .doOnSubscribe {
                Timber.i("Someone is interested in shouldPrepareUserForLocationQuery")
            }
            .doOnUnsubscribe {
                Timber.i("Someone lost interest in shouldPrepareUserForLocationQuery")
            }
    }

    /**
     * For the UI to call after showing its warning. It is accepted only from
     * NOT_AUTHORIZED_HAVE_WARNED_USER or NOT_AUTHORIZED_NEEDING_USER_INTERACTION. Otherwise it is
     * logged and ignored.
     */
    override fun userIsPreparedForLocationQuery() {
        transitionToState(State.NOT_AUTHORIZED_USER_HAS_ACKNOWLEDGED_WARNING_SO_WE_CAN_ASK)
    }

    /**
     * Builds the shared location stream, driving the state machine on every state change.
     */
    private fun makeTrackedLocation(): Observable<Location> {
        // Copied into locals so the lambdas below can use them as non-null.
        val inContext = context
        val inActivity = activity

        if (inContext == null) {
            return Observable.error(IllegalStateException("Context must be set prior to using OnTimeLocationService"))
        }

        if (inActivity == null) {
            return Observable.error(IllegalStateException("Activity must be set prior to using OnTimeLocationService"))
        }

        // The subject replays its current state, so the first subscriber at once runs the branch
        // for that state, for example INITIALIZED.
        return state
            .map { value ->
                val locKey = Manifest.permission.ACCESS_FINE_LOCATION

                when(value) {
                    State.NOT_AUTHORIZED -> {
                        // A true rationale flag means the user has turned the request down before,
                        // so the UI is told to explain rather than just warn.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(inActivity, locKey)) {
                            transitionToStateFromWithinMap(State.NOT_AUTHORIZED_NEEDING_USER_INTERACTION)
                        } else {
                            transitionToStateFromWithinMap(State.NOT_AUTHORIZED_HAVE_WARNED_USER)
                        }
                    }
                    State.NOT_AUTHORIZED_HAVE_WARNED_USER -> {
                        _shouldPrepareUserForLocationQuery.onNext(UserInteractionRequired.WARN_USER_WE_ARE_ABOUT_TO_ASK)
                    }
                    State.NOT_AUTHORIZED_NEEDING_USER_INTERACTION -> {
                        _shouldPrepareUserForLocationQuery.onNext(UserInteractionRequired.EXPLAIN_THAT_THEY_SHOULD_HAVE_SAID_YES)
                    }
                    State.NOT_AUTHORIZED_USER_HAS_ACKNOWLEDGED_WARNING_SO_WE_CAN_ASK -> {
                        // The result arrives in the activity, which has to pass it to
                        // onRequestPermissionsResult for the flow to continue.
                        ActivityCompat.requestPermissions(inActivity, arrayOf(locKey), LOCATION_PERMISSION_RESULT)
                        transitionToStateFromWithinMap(State.AUTHORIZATION_REQUESTED)
                    }
                    State.AUTHORIZATION_REQUESTED -> {
                        // Do nothing
                    }
                    State.NOT_AUTHORIZED_USER_DENIED -> {
                        transitionToStateFromWithinMap(State.NOT_AUTHORIZED_NEEDING_USER_INTERACTION)
                    }
                    State.INITIALIZED -> {
                        // Any result other than PERMISSION_DENIED counts as having permission.
                        val hasPermission: Boolean = ContextCompat.checkSelfPermission(inContext, locKey) != PackageManager.PERMISSION_DENIED

                        if (!hasPermission) {
                            transitionToStateFromWithinMap(State.NOT_AUTHORIZED)
                        } else {
                            // Non-null here because initLocationService builds the client before
                            // it enters INITIALIZED.
                            val inClient = client!!

                            // After a DISCONNECTED reset, for example, a client that is still
                            // connected and has a location goes straight to LOCATION_OBTAINED,
                            // which INITIALIZED is allowed to reach. A client that is not
                            // connected starts the connection path.
                            if (inClient.isConnected || inClient.isConnecting) {
                                if (location != null) {
                                    transitionToStateFromWithinMap(State.LOCATION_OBTAINED)
                                } else {
                                    transitionToStateFromWithinMap(State.CONNECTED_WAITING_FOR_LOCATION)
                                }
                            } else {
                                transitionToStateFromWithinMap(State.AUTHORIZED_BUT_NOT_CONNECTED)
                            }
                        }
                    }
                    State.AUTHORIZED_BUT_NOT_CONNECTED -> {
                        // Clears any pending prompt now that permission is held.
                        _shouldPrepareUserForLocationQuery.onNext(UserInteractionRequired.NO_INTERACTION_REQUIRED)
                        // The transition is only posted, so connect() runs before the state
                        // actually changes.
                        transitionToStateFromWithinMap(State.AUTHORIZED_WAITING_FOR_CONNECTION)
                        client?.connect()
                    }
                    State.CONNECTED -> {
                        transitionToStateFromWithinMap(State.CONNECTED_WAITING_FOR_LOCATION)

                        val request = LocationRequest()
                        // Interval in milliseconds, so one update is requested every 5000 ms at
                        // high accuracy.
                        request.interval = 5000
                        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

                        // Fixes arrive in onLocationChanged on this object.
                        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this)
                    }
                    State.CONNECTED_WAITING_FOR_LOCATION -> { /* intentionally do nothing */ }
                    State.CONNECTION_FAILED -> {
                        Timber.i("Connection to location service failed. Using default city.")
                        // Fallback fixed coordinates, so subscribers still receive a value when
                        // the connection fails.
                        location = Location(42.987, -81.2432)
                        transitionToStateFromWithinMap(State.WAITING_FOR_DISCONNECTION)
                    }
                    State.LOCATION_OBTAINED -> { /* intentionally do nothing */ }
                    // After a one-second delay, returns to INITIALIZED, which DISCONNECTED is
                    // allowed to reach. This re-checks permission and the client's connection.
                    State.DISCONNECTED -> {
                        // Reset our state to initialized
                        Observable.just(1)
                            .delay(1, TimeUnit.SECONDS)
                            .subscribe(
                                { transitionToStateFromWithinMap(State.INITIALIZED) },
                                { error -> Timber.e("Error: %s", error.toString()) }
                            )
                    }
                    else -> { }
                }

                // Null is emitted until a location exists, and the filter below drops it, so
                // subscribers see nothing until the first fix or the fallback.
                return@map location
            }
            .filter { return@filter it != null }
            .map { return@map it!! }
            .doOnSubscribe { Timber.e("Location service was subscribed (This should happen exactly once).") }
            .doOnUnsubscribe {
                // Runs when the last subscriber leaves, because of refCount. It takes effect only
                // from WAITING_FOR_DISCONNECTION or LOCATION_OBTAINED.
                transitionToStateFromWithinMap(State.DISCONNECTED)

                // Updates are removed and the client disconnected only if the client is connected
                // at this moment.
                if (client?.isConnected ?: false) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(client, this)
                    client?.disconnect()
                }

                Timber.e("Location service was unsubscribed!")
            }
            .doOnError { Timber.e("Location service had an error: " + it) }
            .distinctUntilChanged()
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .replay(1)
            .refCount() // Get our Observable to be hot
    }
    /**
     * Maps each target state to the set of states allowed to precede it. For example, CONNECTED is
     * reachable only from AUTHORIZED_WAITING_FOR_CONNECTION. Targets that fall to else, such as
     * DONT_KNOW and WAITING_FOR_TOMORROW, get an empty set and can never be entered.
     */
    private fun canTransitionToStateFromState(oldState: State, newState: State): Boolean {
        Timber.i("Maybe transitioning to state " + newState + " from " + oldState)

        val oldStates = when(newState) {
            State.INITIALIZED                                     -> setOf(State.DONT_KNOW, State.DISCONNECTED)
            // -- user warning
            State.NOT_AUTHORIZED                                  -> setOf(State.INITIALIZED)
            State.NOT_AUTHORIZED_NEEDING_USER_INTERACTION         -> setOf(State.NOT_AUTHORIZED, State.NOT_AUTHORIZED_USER_DENIED)
            State.NOT_AUTHORIZED_HAVE_WARNED_USER                 -> setOf(State.NOT_AUTHORIZED)
            State.NOT_AUTHORIZED_USER_HAS_ACKNOWLEDGED_WARNING_SO_WE_CAN_ASK -> setOf(State.NOT_AUTHORIZED_HAVE_WARNED_USER, State.NOT_AUTHORIZED_NEEDING_USER_INTERACTION)
            State.AUTHORIZATION_REQUESTED                         -> setOf(State.NOT_AUTHORIZED_USER_HAS_ACKNOWLEDGED_WARNING_SO_WE_CAN_ASK)
            State.NOT_AUTHORIZED_USER_DENIED                      -> setOf(State.AUTHORIZATION_REQUESTED)
            // -- Actual work begins
            State.AUTHORIZED_BUT_NOT_CONNECTED                    -> setOf(State.AUTHORIZATION_REQUESTED, State.INITIALIZED)
            State.AUTHORIZED_WAITING_FOR_CONNECTION               -> setOf(State.AUTHORIZED_BUT_NOT_CONNECTED)
            State.CONNECTED                                       -> setOf(State.AUTHORIZED_WAITING_FOR_CONNECTION)
            State.CONNECTION_FAILED                               -> setOf(State.AUTHORIZED_WAITING_FOR_CONNECTION)
            State.CONNECTED_WAITING_FOR_LOCATION                  -> setOf(State.CONNECTED)
            // LOCATION_OBTAINED may follow itself, so every new fix re-emits the state and with it
            // the new location.
            State.LOCATION_OBTAINED                               -> setOf(State.CONNECTED_WAITING_FOR_LOCATION, State.INITIALIZED, State.LOCATION_OBTAINED)
            State.WAITING_FOR_DISCONNECTION                       -> setOf(State.LOCATION_OBTAINED, State.CONNECTION_FAILED)
            State.DISCONNECTED                                    -> setOf(State.WAITING_FOR_DISCONNECTION, State.LOCATION_OBTAINED)
            else                                                  -> emptySet()
        }

        return oldStates.contains(oldState)
    }

    /**
     * Used from within the Rx pipeline; the transition is posted to the main looper.
     */
    internal fun transitionToStateFromWithinMap(newState: State) {
        // Checked once now and again when the posted block runs, because other transitions may
        // have been applied in between.
        val oldValue = state.value

        if (canTransitionToStateFromState(oldValue, newState)) {
            // On the next time through the main thread, attempt the transition
            // If we can't still do the transition (state has moved on), log an error
            Handler(Looper.getMainLooper()).post {
                val newOldValue = state.value
                if (canTransitionToStateFromState(newOldValue, newState)) {
                    state.onNext(newState)
                } else {
                    Timber.e("Cannot transition from state " + oldValue + " (now " + newOldValue + ") to " + newState)
                }
            }
        } else {
            Timber.e("Cannot transition from state " + oldValue + " to " + newState)
        }
    }

    /**
     * Transitions immediately on the calling thread.
     */
    private fun transitionToState(newState: State) {
        // Applied synchronously on the calling thread. It is used by the callbacks and the public
        // entry points, not from inside the pipeline.
        val oldValue = state.value

        if (canTransitionToStateFromState(oldValue, newState)) {
            state.onNext(newState)
        } else {
            Timber.e("Cannot transition from state " + state.value + " to " + newState)
        }
    }

    override fun onConnected(bundle: Bundle?) {
        // If the stream was torn down while connecting, the connection that has just opened is
        // closed again instead of starting location work.
        if (state.value == State.DISCONNECTED) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this)
            client?.disconnect()
        } else {
            transitionToState(State.CONNECTED)
        }
    }

    override fun onConnectionSuspended(cause: Int) {
        // Accepted only from WAITING_FOR_DISCONNECTION or LOCATION_OBTAINED. In those cases the
        // pipeline schedules its reset to INITIALIZED.
        transitionToState(State.DISCONNECTED)
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Accepted only from AUTHORIZED_WAITING_FOR_CONNECTION. The pipeline then substitutes the
        // fixed fallback location.
        transitionToState(State.CONNECTION_FAILED)
    }

    override fun onLocationChanged(inLocation: android.location.Location) {
        // Converts the platform location to the model type and widens accuracy from float to
        // double.
        location = Location(
            lat = inLocation.latitude,
            lon = inLocation.longitude,
            accuracy =  inLocation.accuracy.toDouble()
        )

        // Emitting LOCATION_OBTAINED is what pushes the new location through the map to
        // subscribers.
        transitionToState(State.LOCATION_OBTAINED)
    }
}
