/*
 * Robolectric tests of the firmware update flow: which devices need firmware, a SmartDrive update
 * accepted from the main screen, a SmartDrive that cannot be found, and a forced check from
 * Settings that survives recreation and state restore. A further test collects the error results
 * of BLESmartDriveManager.startOta. The SmartDrive object records the firmware bytes and control
 * writes it receives, so uploads can be checked against the shipped assets byte for byte.
 * AndroidHost starts the app and runs its services and loopers, and it is reset before each test
 * because the managers and the wristband list are app-wide.
 */
package com.rallatec.smartdrive

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.ProgressBar
import com.rallatec.devices.SmartDrive
import com.rallatec.devices.Wristband
import com.rallatec.smartdrive.hardware.BLESmartDriveManager
import com.rallatec.smartdrive.hardware.PushTrackerFirmware
import com.rallatec.smartdrive.hardware.PushTrackerPacketDeviceType
import com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType
import com.rallatec.smartdrive.hardware.SmartDriveServiceID
import com.rallatec.smartdrive.hardware.VersionInfoPacket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wristband by lazy { Wristband() }

    @Before
    fun forgetEarlierTests() = AndroidHost.reset()

    /**
     * Reads a shipped firmware image from the app's assets, for example firmware/smartdrive.ota.
     */
    private fun asset(name: String) = app.assets.open("firmware/$name.ota").readBytes()

    /**
     * Both parts get major version 1 with the given minors and are switched on before the update
     * starts.
     */
    private fun smartDrive(motorMinor: Int, bluetoothMinor: Int) = SmartDrive(mapOf(
            PushTrackerPacketDeviceType.SMARTDRIVE to (1 to motorMinor),
            PushTrackerPacketDeviceType.SMARTDRIVE_BLUETOOTH to (1 to bluetoothMinor))).apply { turnOn() }

    /** The main screen, once the connected wristband has reported the versions of the devices. */
    private fun mainScreenWithVersions(versionInfo: VersionInfoPacket): MainActivity {
        val main = AndroidHost.launch().get()
        // Connect first: the versions are only taken from a connected wristband, and idling lets
        // the app act on them and show its dialog.
        wristband.connect()
        wristband.send(versionInfo)
        AndroidHost.idle()
        return main
    }

    /**
     * Checks the title, so the wrong dialog fails here rather than in a later assertion.
     */
    private fun latestDialog(title: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(dialog).title)
        return dialog
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        // The click starts work on services and loopers, which must run before the next assertion.
        AndroidHost.idle()
    }

    /**
     * The last dialog with that title, even one no longer showing, because a recreated screen
     * shows a new one.
     */
    private fun progressDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .last { shadowOf(it).title == "Updating Firmware" }

    @Test
    fun versionsBelowTheShippedOnesAreListedInOrder() {
        // Devices are listed in a fixed order: SmartDrive, SmartDrive Bluetooth, PushTracker, as
        // the second case shows.
        assertEquals(listOf(PushTrackerPacketOtaType.PUSH_TRACKER), PushTrackerFirmware.devicesToUpdate(VersionInfoPacket(1, 4, 1, 5, 2, 0)))
        // a lower major is obsolete whatever its minor
        assertEquals(listOf(PushTrackerPacketOtaType.SMARTDRIVE, PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH, PushTrackerPacketOtaType.PUSH_TRACKER),
                PushTrackerFirmware.devicesToUpdate(VersionInfoPacket(0, 9, 1, 4, 0, 15)))
        // Versions at or above the shipped ones give an empty list.
        assertEquals(listOf<PushTrackerPacketOtaType>(), PushTrackerFirmware.devicesToUpdate(VersionInfoPacket(1, 5, 2, 0, 1, 5)))
    }

    @Test
    fun smartDriveUpdateRunsEndToEnd() {
        val smartDrive = smartDrive(4, 5)
        val main = mainScreenWithVersions(VersionInfoPacket(1, 4, 1, 4, 2, 0))
        val alert = latestDialog("New Firmware Found")
        assertTrue(shadowOf(alert).message.contains("for the SmartDrive."))
        // Accepting runs the whole upload before press returns, since press idles the host.
        alert.press(DialogInterface.BUTTON_POSITIVE)

        assertArrayEquals(asset("smartdrive"), smartDrive.firmware.toByteArray())
        assertEquals(listOf(SmartDriveServiceID.DATA_CONTROL to 6, SmartDriveServiceID.DATA_CONTROL to 3),
                listOf(smartDrive.writes.first(), smartDrive.writes.last()).map { it.first to it.second.single().toInt() })
        val progress = progressDialog()
        // Completion leaves the bar at 100, hides the dialog, clears otaInProgress and closes the
        // GATT connection.
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.otaProgressBar).progress)
        assertFalse(progress.isShowing || BLESmartDriveManager.otaInProgress)
        assertTrue(shadowOf(smartDrive.gatt).isClosed)

        // only a Settings host hands the flow on to the next device: from the main screen it ends here
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertNull(main.fragmentManager.findFragmentByTag("FirmwareAlertDialog"))
    }

    @Test
    fun missingSmartDriveFailsToUpdate() {
        mainScreenWithVersions(VersionInfoPacket(1, 5, 1, 4, 1, 5))
        latestDialog("New Firmware Found").press(DialogInterface.BUTTON_POSITIVE)
        // No SmartDrive exists here; the failure appears only after the main looper's clock moves
        // on 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        AndroidHost.idle()
        val failed = latestDialog("Failed to Update")
        assertEquals("No SmartDrive was found. Please make sure it is turned on and nearby.", shadowOf(failed).message)
        assertFalse(BLESmartDriveManager.otaInProgress || progressDialog().isShowing)
    }

    @Test
    fun settingsCheckForcesTheUpdateWithTheAlternateTexts() {
        // the SmartDrive is up to date, but the check from Settings updates it all the same
        val smartDrive = smartDrive(5, 5)
        // The app is launched first so its services exist before Settings asks for the update.
        AndroidHost.launch()
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = screen.get()
        settings.handlePrefClick(Button(settings), "firmware_button")
        AndroidHost.idle()
        latestDialog("Check for New Firmware?").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // turned while the image is on its way: the new dialog follows the same upload
        while (smartDrive.writes.isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        screen.recreate()
        AndroidHost.idle()
        assertTrue(shadowOf(progressDialog()).message.startsWith("Checking for new firmware and uploading firmware to the SmartDrive."))
        assertEquals(100, progressDialog().findViewById<ProgressBar>(R.id.otaProgressBar).progress)
        assertArrayEquals(asset("smartdrive"), smartDrive.firmware.toByteArray())
        // Exactly one first control write shows that the recreated screen followed the running
        // upload rather than starting another.
        assertEquals(1, smartDrive.writes.count { it.first == SmartDriveServiceID.DATA_CONTROL && it.second.single().toInt() == 6 })
        // Because the flow started from Settings, it asks about the next device (SmartDrive
        // Bluetooth) once the first one is done.
        assertTrue(shadowOf(latestDialog("Check for New Firmware?")).message.contains("SmartDrive Bluetooth?"))

        // the system can restore the next device's question after the app was stopped
        val saved = Bundle()
        // The question fragment's state travels through FirmwareUpdateState's parcel code.
        screen.saveInstanceState(saved)
        val restored = Robolectric.buildActivity(SettingsActivity::class.java).setup(saved).get()
        val question = restored.fragmentManager.findFragmentByTag("FirmwareAlertDialog") as OtaAlertDialogFragment
        assertEquals(PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH, question.state.currentDevice)
    }

    @Test
    fun smartDriveUpdateStopsOnEachFault() {
        val results = ArrayList<String?>()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // Each call's completion result is appended to results, so the final list records the
        // faults in order.
        fun start(device: PushTrackerPacketOtaType) = BLESmartDriveManager.startOta(app, device, {}, { results.add(it) })
        BLESmartDriveManager.forceUpdate = false
        // With Bluetooth off, the first result is an error and nothing is written.
        adapter.setEnabled(false)
        start(PushTrackerPacketOtaType.SMARTDRIVE)
        adapter.setEnabled(true)

        // up to date and not forced: done, nothing sent
        val smartDrive = smartDrive(5, 4)
        // The SmartDrive's minor is 5 and forceUpdate is false, so the completion gets null and
        // nothing is sent.
        start(PushTrackerPacketOtaType.SMARTDRIVE)
        AndroidHost.idle()
        assertTrue(smartDrive.writes.isEmpty())

        // cancel, a lost connection and a failed write, each once the image is on its way
        val faults = listOf<() -> Unit>({ BLESmartDriveManager.cancelOtaUpdate(null) },
                { shadowOf(smartDrive.gatt).notifyDisconnection(smartDrive.device.address) },
                { shadowOf(smartDrive.gatt).setWriteCharacteristicResult(133) })
        for (fault in faults) {
            // writes keeps growing across rounds, so each round waits for two writes beyond this
            // count.
            val written = smartDrive.writes.size
            start(PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH)
            // START_OTA and the first chunk
            while (smartDrive.writes.size < written + 2) shadowOf(Looper.getMainLooper()).runOneTask()
            fault()
            AndroidHost.idle()
            // A stopped upload leaves less than the whole image on the SmartDrive and closes the
            // connection.
            assertTrue(smartDrive.firmware.size() < asset("smartdriveBluetooth").size)
            assertTrue(shadowOf(smartDrive.gatt).isClosed)
        }
        assertFalse(BLESmartDriveManager.otaInProgress)
        // One result per call, in order: Bluetooth off, up to date, then the three faults.
        assertEquals(listOf("Bluetooth is not available.", null, "The firmware update was cancelled.",
                "The connection to the SmartDrive was lost.", "Sending to the SmartDrive failed."), results)
    }
}
