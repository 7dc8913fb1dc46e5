/*
 * Runs the main screen and connects it to the shared SmartDrive service client. It requests
 * Bluetooth and coarse-location permissions, starts the connection, and copies connection state,
 * firmware versions and motor distance into default shared preferences. Device settings flow both
 * ways: settings reported by the device replace the local smartDrive_* values, or the user is
 * offered a restore when the device is at its defaults, and settings changed on the settings
 * screen are sent to the device as a DeviceState, with the lastKnownDevice_* values kept as the
 * rollback point. Error info, device settings and daily data go out as logMessage broadcasts built
 * from Bundles. Subscriptions made while resumed are kept in disposeSet and cleared in onPause;
 * those from startBluetooth are kept in globalDisposeSet until onDestroy.
 */
package com.rallatec.smartdrive

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import com.crashlytics.android.Crashlytics
import com.rallatec.smartdrive.battery.BatteryFragment
import com.rallatec.smartdrive.data_service.SmartDriveDataServiceClient
import com.rallatec.smartdrive.hardware.FirmwareUpdateController
import com.rallatec.smartdrive.hardware.PushTrackerFirmware
import com.rallatec.smartdrive.hardware.SetSettingsPacket
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.login.LoginActivity
import com.rallatec.smartdrive.map.MapsActivity
import com.rallatec.smartdrive.model.ConnectionState
import com.rallatec.smartdrive.model.DeviceState
import com.rallatec.smartdrive.model.ErrorInfo
import com.rallatec.smartdrive.utils.EmailLogTree
import com.rallatec.smartdrive.view_model.MainViewModel
import com.rallatec.smartdrive.view_model.RealmViewModel
import com.zenvevik.android.rx.SubscriptionSet
import io.fabric.sdk.android.Fabric
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Func3
import rx.lang.kotlin.BehaviorSubject
import timber.log.Timber

/**
 * Flattens the error counters into a Bundle, with the timestamp in whole seconds (milliseconds
 * divided by 1000 and truncated). A firmware version pair is added only when its preference holds
 * a string, as written by updateFirmwareVersions. A missing key leaves out both major and minor. A
 * stored "unknown" does not parse, so it is sent as 15/15.
 */
fun ErrorInfo.getJsonBundle(prefsContext: Context): Bundle {
    val result = Bundle()
    result.putLong("most_recent_error_timestamp", this.date.time / 1000)
    result.putInt("most_recent_error_type", this.mostRecentErrorType)
    result.putInt("num_battery_voltage_errors", this.numBatteryVoltageErrors)
    result.putInt("num_over_current_errors", this.numOverCurrentErrors)
    result.putInt("num_motor_phase_errors", this.numMotorPhaseErrors)
    result.putInt("num_gyro_range_errors", this.numGyroRangeErrors)
    result.putInt("num_over_temperature_errors", this.numOverTemperatureErrors)
    result.putInt("num_ble_disconnect_errors", this.numBLEDisconnectErrors)
    val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(prefsContext)
    val firmware_version = prefs.getString(prefsContext.getString(R.string.pushtracker_bluetooth_version_pref_key), null)
    firmware_version?.let {
        val parsed = it.getParsedMajorMinorVersion()
        result.putInt("pushtracker_firmware_major_version", parsed.first)
        result.putInt("pushtracker_firmware_minor_version", parsed.second)
    }

    val smartdrive_version = prefs.getString(prefsContext.getString(R.string.smartdrive_microprocessor_version_pref_key), null)
    smartdrive_version?.let {
        val parsed = it.getParsedMajorMinorVersion()
        result.putInt("smartdrive_firmware_major_version", parsed.first)
        result.putInt("smartdrive_firmware_minor_version", parsed.second)
    }

    val smartdrive_bluetooth_version = prefs.getString(prefsContext.getString(R.string.smartdrive_bluetooth_version_pref_key), null)
    smartdrive_bluetooth_version?.let {
        val parsed = it.getParsedMajorMinorVersion()
        result.putInt("smartdrive_bluetooth_firmware_major_version", parsed.first)
        result.putInt("smartdrive_bluetooth_firmware_minor_version", parsed.second)
    }

    return result
}
/**
 * Returns a JSON bundle of this status
 *
 * @return this status as a Bundle
 */
fun DeviceState.getJsonBundle(prefsContext: Context): Bundle {
    // Reads only the settings packet; prefsContext is not used. Control mode and units are stored
    // as their string values and the other settings as their raw types.
    val settings = this.setSettingsPacket
    val result = Bundle()
    result.putString("control_mode", settings.controlMode.stringValue())
    result.putString("units", settings.units.stringValue())
    result.putBoolean("ez_mode", settings.ezMode)
    result.putFloat("tap_sensitivity", settings.tapSensitivity)
    result.putFloat("acceleration", settings.acceleration)
    result.putFloat("max_speed", settings.maxSpeed)

    return result
}

/**
 * Accepts only a whole string made of two digit runs joined by one dot. "1.12" gives (1, 12) and
 * "01.02" gives (1, 2). "v1.12", "1.2.3", "" and "unknown" give the fallback (15, 15), which is
 * the same pair that versionString writes as "unknown".
 */
fun String.getParsedMajorMinorVersion(): Pair<Int, Int> {
    val re = Regex("""([0-9]+)[.]([0-9]+)""")
    val match = re.matchEntire(this)
    match?.let {
        // groupValues[0] is the whole match, followed by the two captured groups
        val groupValues = it.groupValues
        if (3 != groupValues.size) return 15 to 15
        // A digit run too long for an Int, such as "99999999999.1", makes toIntOrNull return null,
        // so it also falls back to (15, 15).
        val major = groupValues[1].toIntOrNull(10)
        val minor = groupValues[2].toIntOrNull(10)
        if (minor == null || major == null) return 15 to 15
        return (major to minor)
    }

    return 15 to 15
}

class MainActivity : AppCompatActivity(),
        BatteryFragment.BatteryInfoProvider {
    private var mainViewModel: MainViewModel? = null

    private var serviceClient: RxSmartDriveServiceType? = null
    /**
     * startBluetooth subscribes to this client's bluetoothConnection stream and keeps that
     * subscription until onDestroy.
     */
    private val dataClient = SmartDriveDataServiceClient.getOrCreateSharedServiceClient(this)

    /**
     * Holds the startBluetooth subscriptions. They keep running across pause and resume and are
     * cleared only in onDestroy.
     */
    private val globalDisposeSet = SubscriptionSet<String>()
    /**
     * Holds the subscriptions made in bindUI and the pending settings push. Cleared on every
     * onPause and filled again by bindUI on the next onResume.
     */
    private val disposeSet = SubscriptionSet<String>()
    /**
     * Set on the first onResume so the login screen is scheduled at most once per activity
     * instance. It is not saved in the instance state, so a recreated activity schedules it again.
     */
    private var hackShowedLogin = false
    /**
     * Makes the firmware check run once per connection. It is set when a version report is handled
     * while connected and reset when isConnected emits false.
     */
    private var hasCheckedFirmwareForThisConnection = false
    /**
     * Last value seen from the service's isConnected stream. The version-info handler reads it
     * before starting a firmware update.
     */
    private var isConnected = false

    private val SETTINGS_REQUEST_CODE = 1001
    /**
     * Set by toggleMap, cleared by showMap, and kept across recreation through the saved instance
     * state. The pairing-result handler opens the map only while it is true.
     */
    private var isOpeningMapMyJourney = false
    private val OPENING_MAP_MY_JOURNEY_KEY = "com.smartdrive.openingmapmyjourney"
    private val REQUEST_BLUETOOTH_PERMISSIONS_CODE = 100

    private var debugLoggingOn = false
    /**
     * Starts at MILES and feeds batteryLevels. It receives a value on each onResume and whenever
     * the local or device unit setting changes, including a rollback.
     */
    val unitMode = BehaviorSubject<SmartDriveUnitMode>(SmartDriveUnitMode.MILES)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (debugLoggingOn) {
            Timber.plant(EmailLogTree.getOrCreateTree())
        }

        // Window features must be requested before setContentView; requesting one after content is
        // added throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_main)

        val pagesFragment = PagesOfGraphsFragment()
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fragment_container, pagesFragment)
        ft.commit()

        // Must be set before the permission check, because bluetoothSetup, bindUI and
        // batteryLevels all read this client.
        serviceClient = RxSmartDriveServiceType.getOrCreateSharedServiceClient(this)

        // When any permission is missing, a request is started and setup waits for
        // onRequestPermissionsResult. Until then the pairing preference reads as unsupported.
        val hasPermissions = checkBluetoothPermissions()

        if (hasPermissions) {
            bluetoothSetup()
        } else {
            updateConnectionState(R.string.pairing_pref_value_unsupported)
        }

        if (savedInstanceState != null) {
            isOpeningMapMyJourney = savedInstanceState.getBoolean(OPENING_MAP_MY_JOURNEY_KEY)
        }

        Fabric.with(this, Crashlytics())

        // Created last in onCreate. bindUI and batteryLevels read it later and both handle it
        // being null.
        mainViewModel = RealmViewModel(this)
    }

    override fun onResume() {
        super.onResume()

        // Subscribes again to every service stream on each resume, because onPause cleared the
        // previous subscriptions.
        bindUI()

        val preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)

        // The flag is written right after the tutorial starts, so the tutorial opens only on the
        // first resume ever, even if the user leaves it early.
        if (!preferences.getBoolean(getString(R.string.did_launch_tutorial_pref_key), false)) {
            val displayTutorialIntent = Intent(this, TutorialFragmentActivity::class.java)
            this.startActivity(displayTutorialIntent)

            val editor = preferences.edit()
            editor.putBoolean(getString(R.string.did_launch_tutorial_pref_key), true)
            editor.apply()
        }

        // Show the login screen once, after a short delay
        if (!hackShowedLogin) {
            // Set before the delay is scheduled, so another resume within that second does not
            // queue a second login screen.
            hackShowedLogin = true

            // This subscription is not stored in any dispose set, so the login screen still opens
            // if the activity pauses within the second.
            Observable.just(1)
                    .delay(1, TimeUnit.SECONDS)
                    .subscribe({
                        val intent = Intent(this, LoginActivity::class.java)
                        this.startActivity(intent)
                    }, {
                        Timber.e("Error: %s", it.toString())
                    })
        }

        // Sends the stored unit mode again so batteryLevels reflects units changed while the
        // activity was away.
        unitMode.onNext(smartDrive_unitMode)
    }

    override fun onPause() {
        super.onPause()

        // Only the onResume subscriptions stop here. The startBluetooth subscriptions in
        // globalDisposeSet keep delivering device state while paused.
        disposeSet.clear()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putBoolean(OPENING_MAP_MY_JOURNEY_KEY, isOpeningMapMyJourney)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    /**
     * Starts the map from the application context, so FLAG_ACTIVITY_NEW_TASK is required; starting
     * an activity from a non-activity context without it throws.
     */
    private fun showMap() {
        isOpeningMapMyJourney = false
        val displayMapIntent = Intent(this.applicationContext, MapsActivity::class.java)
        displayMapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        this.applicationContext.startActivity(displayMapIntent)
        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    /**
     * Does not open the map itself. It sets the flag and runs the pairing check, and the
     * pairingState subscription in bindUI opens the map once the check reports anything other than
     * NEEDS_PAIRING.
     */
    fun toggleMap(v: View) {
        isOpeningMapMyJourney = true

        if (debugLoggingOn) {
            EmailLogTree.getOrCreateTree().sendLog(this)
        }

        checkConnectionStatus()
    }

    fun showSettings(v: View) {
        val displaySettingsIntent = Intent(this.applicationContext, SettingsActivity::class.java)
        startActivityForResult(displaySettingsIntent, SETTINGS_REQUEST_CODE)
    }

    /**
     * Does nothing while serviceClient is null. The pairing dialog receives the connection stream
     * and reports its outcome through PairingAlertDialogFragment.pairingState.
     */
    private fun checkConnectionStatus() {
        serviceClient?.let { it ->
            PairingAlertDialogFragment.ensureDeviceIsPaired(this,
                    this.fragmentManager,
                    "To connect press the right button on the PushTracker wristband.",
                    it.isConnected)
        }
    }

    /**
     * Sends the current local smartDrive_* values as one DeviceState. On error, the local values
     * are restored from the lastKnownDevice_* copies and an alert is shown. On completion,
     * kPrefsChanged is notified and the lastKnownDevice_* copies are updated to what was sent. The
     * subscription lives in disposeSet, so onPause cancels a push that has not finished yet.
     */
    private fun sendDeviceSettingsPacket() {
        serviceClient?.let { it ->
            val subscription = it.setDeviceSettings(DeviceState(
                    smartDrive_accelerationMode,
                    smartDrive_controlMode,
                    smartDrive_unitMode,
                    smartDrive_ezMode,
                    smartDrive_maxSpeedMode,
                    smartDrive_tapSensitivityMode))
                    .subscribe({
                    }, {
                        // Roll the local settings back to the last known device values
                        smartDrive_accelerationMode = smartDrive_lastKnownDevice_accelerationMode
                        smartDrive_controlMode = smartDrive_lastKnownDevice_controlMode
                        // The unit stream also receives the restored unit, so batteryLevels
                        // follows the rollback.
                        smartDrive_unitMode = smartDrive_lastKnownDevice_unitMode; unitMode.onNext(smartDrive_lastKnownDevice_unitMode)
                        smartDrive_ezMode = smartDrive_lastKnownDevice_ezMode
                        smartDrive_maxSpeedMode = smartDrive_lastKnownDevice_maxSpeedMode
                        smartDrive_tapSensitivityMode = smartDrive_lastKnownDevice_tapSensitivityMode
                        AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Device Settings Update Failed")
                                .setMessage("The device settings update failed. Please reconnect your PushTracker and try again.")
                                .setPositiveButton("Continue") { dialog, which -> }
                                .show()
                    }, {
                        kPrefsChanged.onNext("smartDrive_unitMode")
                        smartDrive_lastKnownDevice_accelerationMode = smartDrive_accelerationMode
                        smartDrive_lastKnownDevice_controlMode = smartDrive_controlMode
                        smartDrive_lastKnownDevice_unitMode = smartDrive_unitMode
                        smartDrive_lastKnownDevice_ezMode = smartDrive_ezMode
                        smartDrive_lastKnownDevice_maxSpeedMode = smartDrive_maxSpeedMode
                        smartDrive_lastKnownDevice_tapSensitivityMode = smartDrive_tapSensitivityMode
                    })

            disposeSet.put("updateSettings", subscription)
        }
    }

    override fun onDestroy() {
        globalDisposeSet.clear()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The confirmation appears only when the settings screen returns RESULT_OK and
        // doesDeviceNeedSettingsUpdate agrees. Update sends the settings; Cancel sends nothing.
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (doesDeviceNeedSettingsUpdate(this)) {
                AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Confirm")
                        .setMessage("CAUTION: You have made changes to your SmartDrive settings. You MUST consult the User's Manual on how these changes affect its operation and performance prior to updating.")
                        .setPositiveButton("Update") { dialog, which ->
                            sendDeviceSettingsPacket()
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
            }
        }
    }

    /**
     * Returns true only when BLUETOOTH, BLUETOOTH_ADMIN and ACCESS_COARSE_LOCATION are all
     * granted. Otherwise it requests only the missing ones and returns false; for example, it asks
     * for just ACCESS_COARSE_LOCATION when both Bluetooth permissions are already held. The answer
     * arrives in onRequestPermissionsResult.
     */
    private fun checkBluetoothPermissions(): Boolean {
        val hasBluetoothPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH)
        val hasBluetoothAdminPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN)
        val hasLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)

        val permissionsToRequest = ArrayList<String>()

        if (hasBluetoothPermission != PackageManager.PERMISSION_GRANTED)
            permissionsToRequest.add(android.Manifest.permission.BLUETOOTH)
        if (hasBluetoothAdminPermission != PackageManager.PERMISSION_GRANTED)
            permissionsToRequest.add(android.Manifest.permission.BLUETOOTH_ADMIN)
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED)
            permissionsToRequest.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)

        // If there is a permission we don't have, request it.
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toTypedArray(),
                    REQUEST_BLUETOOTH_PERMISSIONS_CODE)
            return false
        }
        return true
    }

    /**
     * Stores the resolved text of the string resource, not the resource id, under the pairing
     * preference key.
     */
    private fun updateConnectionState(stateId: Int) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val connectionValue = resources.getString(stateId)
        val editor = sharedPref.edit()
        editor.putString(getString(R.string.pairing_pref_key), connectionValue)
        editor.apply()
    }

    private fun updateConnectionButton(isConnected: Boolean) {
    }

    /**
     * Writes all three version strings in one edit. A 15/15 pair is stored as "unknown", which
     * getParsedMajorMinorVersion later reads back as (15, 15).
     */
    private fun updateFirmwareVersions(pushTrackerMajor: Int, pushTrackerMinor: Int, smartDriveMajor: Int, smartDriveMinor: Int, sdBluetoothMajor: Int, sdBluetoothMinor: Int) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        editor.putString(getString(R.string.pushtracker_bluetooth_version_pref_key), versionString(pushTrackerMajor, pushTrackerMinor))
        editor.putString(getString(R.string.smartdrive_microprocessor_version_pref_key), versionString(smartDriveMajor, smartDriveMinor))
        editor.putString(getString(R.string.smartdrive_bluetooth_version_pref_key), versionString(sdBluetoothMajor, sdBluetoothMinor))
        editor.apply()
    }

    /**
     * A version counts as unknown only when both parts are 15: (15, 15) gives "unknown", while
     * (15, 3) gives "15.3".
     */
    private fun versionString(major: Int, minor: Int): String {
        val unknown = 15

        if (major == unknown && minor == unknown) {
            return "unknown"
        } else {
            return "$major.$minor"
        }
    }

    private fun bluetoothSetup() {
        updateConnectionState(R.string.pairing_pref_value_starting)

        startBluetooth()
    }

    /**
     * Current local settings in DeviceState form, used by shouldPromptForSettingsSync to compare
     * with the defaults.
     */
    private fun deviceStateFromLocalSettings(): DeviceState {
        return DeviceState (
                smartDrive_accelerationMode,
                smartDrive_controlMode,
                smartDrive_unitMode,
                smartDrive_ezMode,
                smartDrive_maxSpeedMode,
                smartDrive_tapSensitivityMode
        )
    }

    /**
     * Prompts only when the device reports default settings and the local settings differ from the
     * defaults. If both are at defaults, or the device has non-default settings, the caller copies
     * the device values locally without asking.
     */
    private fun shouldPromptForSettingsSync(deviceState: DeviceState): Boolean {
        return deviceState.setSettingsPacket.matchesDefaults() &&
                !deviceStateFromLocalSettings().setSettingsPacket.matchesDefaults()
    }

    /**
     * Restore sends the local settings to the device; Cancel copies the device settings into the
     * local values. The builder leaves the dialog cancelable, so dismissing it with back runs
     * neither action.
     */
    private fun promptForSettingsSync(deviceState: DeviceState) {
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Restore Settings")
                .setMessage("Your saved settings do not match the settings from the connected PushTracker. This can happen after a firmware update or if this is the first time you've connected a new one. Would you like to sync your saved settings to the PushTracker?")
                .setPositiveButton("Restore") { dialog, which ->
                    sendDeviceSettingsPacket()
                }
                .setNegativeButton("Cancel") { dialog, which ->
                    updateLocalSettings(deviceState)
                }
                .show()
    }

    /**
     * Copies the device settings into both the lastKnownDevice_* values and the local values, so
     * the two sets are equal afterward and a later failed push rolls back to them. It also
     * broadcasts the settings Bundle on the logMessage action.
     */
    private fun updateLocalSettings(deviceState: DeviceState) {
        smartDrive_lastKnownDevice_accelerationMode = deviceState.accelerationMode
        smartDrive_lastKnownDevice_controlMode = deviceState.controlMode
        smartDrive_lastKnownDevice_unitMode = deviceState.unitMode
        smartDrive_lastKnownDevice_ezMode = deviceState.ezMode
        smartDrive_lastKnownDevice_maxSpeedMode = deviceState.maxSpeedMode
        smartDrive_lastKnownDevice_tapSensitivityMode = deviceState.tapSensitivityMode

        smartDrive_accelerationMode = deviceState.accelerationMode
        smartDrive_controlMode = deviceState.controlMode
        // The unit stream is updated together with the stored unit, so batteryLevels converts with
        // the device's unit.
        smartDrive_unitMode = deviceState.unitMode; unitMode.onNext(deviceState.unitMode)
        smartDrive_ezMode = deviceState.ezMode
        smartDrive_maxSpeedMode = deviceState.maxSpeedMode
        smartDrive_tapSensitivityMode = deviceState.tapSensitivityMode

        val intent = Intent("com.rallatec.smartdrive.logMessage")

        val bundle = deviceState.getJsonBundle(this)
        intent.putExtras(bundle)

        this.sendBroadcast(intent)
    }

    /**
     * Does nothing while serviceClient is null. The bluetoothConnection subscription only logs
     * errors. Each device-state emission either prompts to restore the saved settings or is copied
     * into the local values. Both subscriptions go into globalDisposeSet, so they keep running
     * while the activity is paused.
     */
    private fun startBluetooth() {
        serviceClient?.let { it ->
            val subscription = dataClient
                    .bluetoothConnection
                    .subscribe({},
                    {
                        Timber.e("Error: %s", it.toString())
                    })

            globalDisposeSet.put("startCollectingDailyInfo", subscription)

            val deviceStateSubscription = it.deviceState.subscribe({deviceState ->
                if (this.shouldPromptForSettingsSync(deviceState)) {
                    promptForSettingsSync(deviceState)
                } else {
                    updateLocalSettings(deviceState)
                }
            }, {
                Timber.e("Error: %s", it.toString())
            })

            globalDisposeSet.put("deviceStateSubscription", deviceStateSubscription)
        }
    }

    /**
     * Subscribes to the service and view-model streams for the time the activity is resumed, each
     * under a fixed key in disposeSet that onPause clears.
     */
    private fun bindUI() {
        serviceClient?.let { it ->
            val isConnectedSubscription = it.isConnected.subscribe({ isConnected ->
                val connectionState: Int = if (isConnected) {
                    R.string.pairing_pref_value_connected
                } else {
                    R.string.pairing_pref_value_not_connected
                }

                this.updateConnectionState(connectionState)
                this.updateConnectionButton(isConnected)

                // Clearing this on disconnect lets the first version report of the next connection
                // trigger a firmware check again.
                if (!isConnected) {
                    hasCheckedFirmwareForThisConnection = false
                }

                this.isConnected = isConnected
            }, {
                Timber.e("Error: %s", it.toString())
            })

            disposeSet.put("isConnectedSubscription", isConnectedSubscription)

            val versionInfoSubscription = it.versionInfo.subscribe({ v ->
                val p = v.versionInfo
                // A firmware update starts only on the first version report of a connection, and
                // only if isConnected has already emitted true. The stored versions are refreshed
                // on every report.
                if (!hasCheckedFirmwareForThisConnection && isConnected) {
                    hasCheckedFirmwareForThisConnection = true
                    val devices = PushTrackerFirmware.devicesToUpdate(p)
                    FirmwareUpdateController.startUpdate(fragmentManager, devices)
                }
                this.updateFirmwareVersions(p.pushTrackerMajor, p.pushTrackerMinor,
                        p.smartDriveMajor, p.smartDriveMinor,
                        p.smartDriveBluetoothMajor, p.smartDriveBluetoothMinor)
            }, {
                Timber.e("Error: %s", it.toString())
            })

            disposeSet.put("versionInfoSubscription", versionInfoSubscription)

            val deviceConnectionStateSubscription = it.deviceConnectionState.subscribe(
                        { state: ConnectionState? ->
                            val connectionState = when(state ?: ConnectionState.UNSUPPORTED) {
                                ConnectionState.ON -> R.string.pairing_pref_value_connected
                                ConnectionState.OFF -> R.string.pairing_pref_value_bluetooth_turned_off
                                ConnectionState.UNSUPPORTED -> R.string.pairing_pref_value_unsupported
                            }
                            this.updateConnectionState(connectionState)
                        },
                    {
                        Timber.e("Error: %s", it.toString())
                    })

            disposeSet.put("deviceConnectionStateSubscription", deviceConnectionStateSubscription)

            // NEEDS_PAIRING opens the pairing screen and skips the map. Any other result opens the
            // map only if toggleMap set the flag.
            val pairingState = PairingAlertDialogFragment.pairingState
                    .subscribe ({
                        when (it) {
                            PairingAlertResult.NEEDS_PAIRING -> {
                                val displayPairingIntent = Intent(this, PairingActivity::class.java)
                                this.startActivity(displayPairingIntent)
                                return@subscribe
                            }
                            else -> {}
                        }

                        if (isOpeningMapMyJourney) {
                            showMap()
                        }
                    })

            disposeSet.put("pairingState", pairingState)

            // Stores only the raw tick count, under a literal preference key.
            val motorDistanceSubscription = it.motorDistance.subscribe {
                val p = it.motorDistance
                val preferences = PreferenceManager.getDefaultSharedPreferences(this.baseContext)
                val editor = preferences.edit()
                editor.putLong("motorDistanceInTicks", p.motorDistanceInTicks)
                editor.apply()
            }

            disposeSet.put("motorDistanceSubscription", motorDistanceSubscription)

            // Each error report is broadcast two seconds after it arrives. The firmware versions
            // in the Bundle are read from preferences when the delayed item is handled.
            val errorSubscription = it.errorInfo.delay(2, TimeUnit.SECONDS).subscribe ({
                val intent = Intent("com.rallatec.smartdrive.logMessage")

                val bundle = it.getJsonBundle(this)
                intent.putExtras(bundle)

                this.sendBroadcast(intent)
            },
            {
                Timber.e("Error Getting Error Info: %s", it.toString())
            })

            disposeSet.put("errorLogs", errorSubscription)

            mainViewModel?.let {
                // Each Bundle in an emitted list is sent as its own logMessage broadcast.
                val dailyDataSubscription = it.yesterdayDailyData()
                .subscribe({
                    it.forEach {
                        val intent = Intent("com.rallatec.smartdrive.logMessage")
                        intent.putExtras(it)
                        this.sendBroadcast(intent)
                    }
                }, {
                    Timber.e("Error Getting Daily Info: %s", it.toString())
                    // Writes the stack trace as text, one frame per line.
                    Timber.e("Details: %s", it.stackTrace.joinToString("\n    "))
                })

                disposeSet.put("singleDayData", dailyDataSubscription)
            }
        }
    }

    /**
     * Tracks only the three permissions that checkBluetoothPermissions can request. When
     * grantResults is empty, as it is after an interrupted request, each permission is counted as
     * denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS_CODE) {
            var foundBluetoothPermission = false
            var foundBluetoothAdminPermission = false
            var foundCoarseLocationPermission = false

            var bluetoothPermissionGranted = false
            var bluetoothAdminPermissionGranted = false
            var locationPermissionGranted = false

            val bluetoothKey = android.Manifest.permission.BLUETOOTH
            val bluetoothAdminKey = android.Manifest.permission.BLUETOOTH_ADMIN
            val coarseLocationKey = android.Manifest.permission.ACCESS_COARSE_LOCATION

            for (i in permissions.indices) {
                val permission = permissions[i]
                val grantResult: Int

                if (grantResults.size > 0) {
                    grantResult = grantResults[i]
                }
                else {
                    grantResult = PackageManager.PERMISSION_DENIED
                }

                if (permission == bluetoothKey) {
                    foundBluetoothPermission = true
                    bluetoothPermissionGranted = grantResult == PackageManager.PERMISSION_GRANTED
                }
                else if (permission == bluetoothAdminKey) {
                    foundBluetoothAdminPermission = true
                    bluetoothAdminPermissionGranted = grantResult == PackageManager.PERMISSION_GRANTED
                }
                else if (permission == coarseLocationKey) {
                    foundCoarseLocationPermission = true
                    locationPermissionGranted = grantResult == PackageManager.PERMISSION_GRANTED
                }

                // Once all three names have been seen, the loop stops and bluetoothSetup runs
                // whatever the grant results are. It marks the pairing preference as starting and
                // calls startBluetooth.
                if (foundBluetoothPermission && foundBluetoothAdminPermission && foundCoarseLocationPermission) {
                    bluetoothSetup()
                    break;
                }
            }

            // When all three were granted, startBluetooth also runs here, after the call already
            // made through bluetoothSetup above.
            if (foundBluetoothPermission && foundBluetoothAdminPermission && foundCoarseLocationPermission &&
                    bluetoothPermissionGranted && bluetoothAdminPermissionGranted && locationPermissionGranted) {

                startBluetooth()
            }
        }
    }

    /**
     * Emits only after battery info, unit mode and the connection flag have each emitted once,
     * then again on every change to any of them. The distance per battery percentage arrives in
     * miles and is converted with the latest unit mode. With no view model the battery source is
     * empty, so nothing is emitted.
     */
    override val batteryLevels: Observable<MainViewModel.BatteryInfo> get() {
        return Observable.combineLatest(mainViewModel?.batteryInfo() ?: Observable.empty(),
                    unitMode, serviceClient?.isConnected, Func3 { batteryInfoInMiles, unitMode, isConnected ->
                        val leftTop = batteryInfoInMiles.smartDrive
                        val rightTop = batteryInfoInMiles.pushTracker
                        val distance = unitMode.distanceInUnit(batteryInfoInMiles.unitsPerBatteryPercentage)

                        MainViewModel.BatteryInfo(leftTop, rightTop, distance, unitMode, isConnected)
                    })
    }
}
