/*
 * Drives the app's wristband side against a simulated wristband under Robolectric. Each step that
 * sends is followed by AndroidHost.idle, so the app has handled it before the assertions run. What
 * the app sends back is read off the wristband's recorded settings, commands and firmware. The
 * tests cover starting the Bluetooth service, the shared client's streams and requests, the main
 * screen's preferences and dialogs, the restore prompt and firmware updates, including a cancelled
 * one. AndroidHost.reset runs before each test so that state left by earlier tests does not carry
 * over.
 */
package com.rallatec.smartdrive.hardware

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.preference.PreferenceManager
import android.widget.ProgressBar
import com.rallatec.devices.Wristband
import com.rallatec.devices.WristbandGattServerShadow
import com.rallatec.smartdrive.*
import com.rallatec.smartdrive.R
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.model.DailyInfo
import com.rallatec.smartdrive.model.DeviceState
import org.joda.time.DateTime
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class WristbandLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client by lazy { RxSmartDriveServiceType.getOrCreateSharedServiceClient(app) }
    private val wristband by lazy { Wristband() }

    @Before
    fun forgetEarlierTests() = AndroidHost.reset()

    private fun pref(key: Int) = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null)

    private fun deliver(packet: PushTrackerPacket) {
        wristband.send(packet)
        AndroidHost.idle()
    }

    /**
     * Checks the latest dialog's title, clicks the given button if there is one and idles. A value
     * of 0 names none of AlertDialog's buttons, so getButton gives null and only the title is
     * checked.
     */
    private fun press(title: String, button: Int): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(dialog).title)
        dialog.getButton(button)?.performClick()
        AndroidHost.idle()
        return dialog
    }

    @Test
    fun startServiceReportsTheAdapterState() {
        // Exactly three states are expected: one report for each start that changes the adapter
        // state, and none for the repeated start.
        val events = ArrayList<BluetoothState?>()
        BLEPushTrackerManager.dataChangedCallback = { events.add(it.bluetoothState) }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertFalse(BLEPushTrackerManager.startService(app))
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertFalse(BLEPushTrackerManager.startService(app))
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertTrue(BLEPushTrackerManager.startService(app))
        // This is the server opened by the first successful start; a second start must reuse it
        // and not open another.
        val server = WristbandGattServerShadow.opened!!
        assertTrue(BLEPushTrackerManager.startService(app))
        assertSame(server, WristbandGattServerShadow.opened)
        assertEquals(listOf(BluetoothState.OFF, BluetoothState.ADVERTISEMENT_NOT_SUPPORTED, BluetoothState.ON), events)
        // The data service offers one characteristic for each PushTrackerServiceID value except
        // the first, in declaration order.
        assertEquals(PushTrackerServiceID.values.drop(1).map { it.UUID() },
                server.getService(PushTrackerServiceID.DATA_SERVICE.UUID()).characteristics.map { it.uuid })
    }

    @Test
    fun wristbandLinkThroughTheService() {
        val connected = ArrayList<Boolean>()
        val days = ArrayList<DailyInfo>()
        client.isConnected.subscribe { connected.add(it) }
        client.dailyInfo.subscribe { days.add(it) }
        // Acceleration 50, maximum speed 60 and tap sensitivity 80 reach the wristband as 0.5, 0.6
        // and 0.8, the percentages divided by 100. MX2 and KILOMETERS become INTERMEDIATE and
        // METRIC.
        val local = DeviceState(50, SmartDriveControlMode.MX2, SmartDriveUnitMode.KILOMETERS, true, 60, 80)
        var failure: Throwable? = null
        // With no wristband connected, the request ends in an error instead of completing.
        client.setDeviceSettings(local).subscribe({}, { failure = it })
        AndroidHost.idle()
        assertNotNull("no wristband, no settings", failure)

        wristband.connect()
        // The daily record reaches dailyInfo with its day fields turned into a date at 12:00 and
        // the other values passed through in order.
        wristband.sendDailyInfo(2024, 5, 6, 300, 20, 1000, 40000, 12, 34, 200, 90)
        // The payload is cut off, so decoding throws; the write is dropped and the packets that
        // follow still get through.
        wristband.write(byteArrayOf(1, 7, 0xE8.toByte()))  // too short: dropped
        var updated = false
        client.setDeviceSettings(local).subscribe({}, {}, { updated = true })
        client.startJourney().subscribe()
        client.pauseJourney().subscribe()
        client.stopJourney().subscribe()
        AndroidHost.idle()
        assertEquals(listOf(DailyInfo(DateTime(2024, 5, 6, 12, 0).toDate(), 300, 20, 1000, 40000, 12, 34, 200, 90)), days)
        assertTrue(updated)
        wristband.settings.run {
            assertEquals(listOf(PushTrackerPacketControlMode.INTERMEDIATE, PushTrackerPacketUnits.METRIC, true, 0.8f, 0.5f, 0.6f),
                    listOf(controlMode, units, ezMode, tapSensitivity, acceleration, maxSpeed))
        }
        // Commands arrive in the order the requests were made, with the settings first.
        assertEquals(listOf(PushTrackerPacketCommandType.SET_SETTINGS, PushTrackerPacketCommandType.START_JOURNEY,
                PushTrackerPacketCommandType.PAUSE_JOURNEY, PushTrackerPacketCommandType.STOP_JOURNEY), wristband.commands)

        wristband.disconnect()
        AndroidHost.idle()
        assertTrue(BLEPushTrackerManager.hasPairedToWristband)
        client.unpairPushTracker().subscribe()
        AndroidHost.idle()
        assertFalse(BLEPushTrackerManager.hasPairedToWristband)
        // The list starts false, turns true on connect, false on disconnect, and false again after
        // unpairing.
        assertEquals(listOf(false, true, false, false), connected)
    }

    @Test
    fun mainScreenReactsToTheWristband() {
        val activity: MainActivity = AndroidHost.launch().get()
        wristband.connect()
        AndroidHost.idle()
        assertEquals(app.getString(R.string.pairing_pref_value_connected), pref(R.string.pairing_pref_key))

        // settings other than the defaults become the local and last-known ones
        deliver(SetSettingsPacket(PushTrackerPacketControlMode.BEGINNER, PushTrackerPacketUnits.METRIC, false, 0.5f, 0.4f, 0.8f))
        // BEGINNER and METRIC map to MX1 and KILOMETERS, and acceleration 0.4 and tap sensitivity
        // 0.5 map to 40 and 50. The last-known device state takes the same values.
        assertEquals(listOf(SmartDriveControlMode.MX1, SmartDriveUnitMode.KILOMETERS, 40, 50, 40, SmartDriveUnitMode.KILOMETERS),
                activity.run { listOf(smartDrive_controlMode, smartDrive_unitMode, smartDrive_accelerationMode,
                        smartDrive_tapSensitivityMode, smartDrive_lastKnownDevice_accelerationMode, smartDrive_lastKnownDevice_unitMode) })

        // version info: the preferences, and the firmware alert once per connection
        deliver(VersionInfoPacket(1, 4, 1, 5, 2, 0))
        // Each version pair is stored as major.minor: the PushTracker's first, then the SmartDrive
        // microprocessor's, then the SmartDrive Bluetooth version.
        assertEquals(listOf("1.4", "1.5", "2.0"), listOf(R.string.pushtracker_bluetooth_version_pref_key,
                R.string.smartdrive_microprocessor_version_pref_key, R.string.smartdrive_bluetooth_version_pref_key).map { pref(it) })
        press("New Firmware Found", BUTTON_NEGATIVE)
        // A second version packet on the same connection adds no firmware alert fragment.
        deliver(VersionInfoPacket(1, 4, 1, 5, 2, 0))
        assertNull(activity.fragmentManager.findFragmentByTag("FirmwareAlertDialog"))

        // error info goes out as a log message two seconds later, an all-zero record not at all; the motor distance is stored
        wristband.sendErrorInfo(0, *IntArray(12))
        // The 2 and the final 3 in this record appear as most_recent_error_type and
        // num_ble_disconnect_errors. The firmware version 1.4 in the log comes from the version
        // packet delivered earlier.
        wristband.sendErrorInfo(2024, 5, 6, 7, 8, 9, 2, 1, 0, 0, 0, 0, 3)
        deliver(MotorDistancePacket(123456789L))
        // 2.5 s of looper time, so the message delayed by two seconds has been broadcast.
        AndroidHost.idleFor(2500)
        // Takes the last matching broadcast, so earlier log messages do not affect the check.
        val log = shadowOf(app).broadcastIntents.last { it.action == "com.rallatec.smartdrive.logMessage" }
        assertEquals(listOf(2, 3, 1, 4), listOf("most_recent_error_type", "num_ble_disconnect_errors",
                "pushtracker_firmware_major_version", "pushtracker_firmware_minor_version").map { log.getIntExtra(it, -1) })
        assertEquals(123456789L, PreferenceManager.getDefaultSharedPreferences(app).getLong("motorDistanceInTicks", 0))

        wristband.disconnect()
        AndroidHost.idle()
        assertEquals(app.getString(R.string.pairing_pref_value_not_connected), pref(R.string.pairing_pref_key))
        wristband.connect()
        deliver(VersionInfoPacket(1, 4, 1, 5, 2, 0))
        // A new connection resets the once-per-connection rule, so the same versions raise the
        // alert again.
        assertNotNull(activity.fragmentManager.findFragmentByTag("FirmwareAlertDialog"))
    }

    @Test
    fun restorePromptSendsOrAdopts() {
        val activity: MainActivity = AndroidHost.launch().get()
        // A local acceleration that differs from the 0.3 the wristband will report.
        activity.smartDrive_accelerationMode = 50
        wristband.connect()
        val factoryDefaults = SetSettingsPacket(PushTrackerPacketControlMode.ADVANCED, PushTrackerPacketUnits.ENGLISH, false, 1f, 0.3f, 0.7f)
        deliver(factoryDefaults)
        // Restoring sends the local settings: 50 reaches the wristband as 0.5 and also becomes the
        // last-known value.
        press("Restore Settings", BUTTON_POSITIVE)
        assertEquals(0.5f, wristband.settings.acceleration)
        assertEquals(50, activity.smartDrive_lastKnownDevice_accelerationMode)

        deliver(factoryDefaults)
        // Declining adopts the wristband's acceleration locally: 0.3 becomes 30 in both places.
        // Nothing is sent, so the wristband keeps the 0.5 from before.
        press("Restore Settings", BUTTON_NEGATIVE)
        assertEquals(listOf(30, 30), listOf(activity.smartDrive_accelerationMode, activity.smartDrive_lastKnownDevice_accelerationMode))
        assertEquals(0.5f, wristband.settings.acceleration)
    }

    @Test
    fun wristbandFirmwareUpdateFromTheVersionAlert() {
        AndroidHost.launch()
        var error: String? = null
        // Without a connected wristband, startOta reports through the error callback, its last
        // argument.
        BLEPushTrackerManager.startOta(app, PushTrackerPacketOtaType.PUSH_TRACKER, {}, { error = it })
        assertNotNull("no wristband, no update", error)

        wristband.connect()
        deliver(VersionInfoPacket(1, 4, 1, 5, 1, 5))
        press("New Firmware Found", BUTTON_POSITIVE)
        // the progress dialog is the last one shown: no "Failed to Update" followed it
        val progress = press("Updating Firmware", 0)
        // The wristband received the bundled image from the app's assets byte for byte.
        assertArrayEquals(app.assets.open("firmware/pushTracker.ota").readBytes(), wristband.firmware.toByteArray())
        assertTrue(wristband.firmwareComplete)
        // Progress ends at 100, and the dialog is dismissed once otaInProgress is cleared.
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.otaProgressBar).progress)
        assertFalse(BLEPushTrackerManager.otaInProgress || progress.isShowing)

        // cancelled once the image is on its way, the update ends on the wristband too
        BLEPushTrackerManager.startOta(app, PushTrackerPacketOtaType.PUSH_TRACKER, {}, { error = it })
        // Runs main-looper tasks one at a time only until the first image bytes reach the
        // wristband, so the cancel lands mid-transfer.
        while (wristband.firmware.size() == 0) shadowOf(Looper.getMainLooper()).runOneTask()
        BLEPushTrackerManager.cancelOtaUpdate(null)
        AndroidHost.idle()
        assertEquals("The firmware update was cancelled.", error)
        assertEquals(PushTrackerPacketCommandType.CANCEL_OTA, wristband.commands.last())
        assertFalse(wristband.firmwareComplete || BLEPushTrackerManager.otaInProgress)
    }
}
