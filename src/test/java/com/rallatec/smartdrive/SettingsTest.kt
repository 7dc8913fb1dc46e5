/*
 * Robolectric tests of the settings screen and the device-setting helpers. Two shared functions
 * list the activities started since the last call and find a view by its exact text. SettingsTest
 * opens Settings from the main screen, changes preferences and clicks their buttons, then leaves.
 * On leaving, it hands Settings' result code back to the main screen and reads the dialog that
 * appears. The tests cover summaries and the device section as Bluetooth and the wristband change,
 * confirming and then sending or rolling back changed settings, and how stored preference strings
 * are read, defaulted and compared with the values last known from the device.
 */
package com.rallatec.smartdrive

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.preference.ListPreference
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rallatec.devices.Wristband
import com.rallatec.smartdrive.hardware.PushTrackerPacketCommandType
import com.rallatec.smartdrive.hardware.PushTrackerPacketUnits
import com.rallatec.smartdrive.settings.LicenseActivity
import com.rallatec.smartdrive.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowResultReceiver
import org.robolectric.util.ReflectionHelpers

/** The activities started since the last call, in order, but for the tutorial and login the start opens. */
fun startedActivities(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .filter { it.component?.className !in listOf(TutorialFragmentActivity::class.java.name, "com.rallatec.smartdrive.login.LoginActivity") }
        .toList().asReversed()

/**
 * Depth-first search from this view. It returns this view when it is a TextView with exactly the
 * given text, otherwise the first match among a group's children in child order, or null. A Button
 * is a TextView, so it is found by its label.
 */
fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { group.getChildAt(it).withText(text) }.firstOrNull() }

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the default preferences again rather than holding one
     * instance.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Lazy, so the wristband is only created when a test first uses it.
     */
    private val wristband by lazy { Wristband() }
    /**
     * Must be set by the test before openSettings or leave, since both use it.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Kept from openSettings so leave can deliver the result against the same intent.
     */
    private lateinit var settingsIntent: Intent

    /** The main screen's Settings button. */
    private fun openSettings(): Pair<ActivityController<SettingsActivity>, SettingsFragment> {
        main.get().window.decorView.withText("Settings")!!.performClick()
        // single() fails unless the click started exactly one activity.
        settingsIntent = startedActivities().single()
        // The main screen is paused, as it would be behind Settings, so that leave can resume it.
        main.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup()
        AndroidHost.idle()
        // The settings fragment is the one placed in the activity's content view.
        return settings to settings.get().fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }

    /** Back to the main screen with what Settings returned; the dialog it then shows. */
    private fun leave(settings: ActivityController<SettingsActivity>): AlertDialog {
        // finish comes before the lifecycle winds down. Settings' result code is then delivered to
        // the main screen with null data before that screen resumes.
        settings.get().finish()
        settings.pause().stop().destroy()
        shadowOf(main.get()).receiveResult(settingsIntent, shadowOf(settings.get()).resultCode, null)
        main.resume()
        AndroidHost.idle()
        // This is whatever alert was shown last, so callers check its title.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * The summary of the preference under the given string key, or null when it has none.
     */
    private fun SettingsFragment.summary(key: Int) = findPreference(getString(key)).summary?.toString()

    /**
     * Setting the ListPreference value directly stores it without any click on the list.
     */
    private fun SettingsFragment.set(key: Int, value: String) {
        (findPreference(getString(key)) as ListPreference).value = value
    }

    private fun SettingsFragment.click(key: String) {
        // Builds the preference's row against the fragment's view and clicks the settings_button
        // inside it, then idles.
        findPreference(key).getView(null, view as ViewGroup).findViewById<Button>(R.id.settings_button).performClick()
        AndroidHost.idle()
    }

    /**
     * Runs the action, then idles, and returns the action's result.
     */
    private fun idle(action: () -> Unit) = action().also { AndroidHost.idle() }

    @Test
    fun settingsShowValuesFollowTheConnectionAndRunTheirButtons() {
        // Bluetooth starts unsupported, so the device section begins disabled with the summary
        // "unsupported".
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        main = AndroidHost.launch()
        main.get().smartDrive_unitMode = SmartDriveUnitMode.KILOMETERS
        main.get().smartDrive_accelerationMode = 40
        prefs.edit().putString(app.getString(R.string.pushtracker_bluetooth_version_pref_key), "1.4").commit()
        val (settings, fragment) = openSettings()
        // Stored values appear as summaries: kilometres as "Kilometers", acceleration 40 as "40%",
        // and the stored PushTracker version as "1.4".
        assertEquals(listOf("Kilometers", "40%", "MX2+", "1.4", "1.5.00 : 2581-4731d7c"), listOf(R.string.units_pref_key,
                R.string.acceleration_pref_key, R.string.control_mode_pref_key, R.string.pushtracker_bluetooth_version_pref_key,
                R.string.app_version_pref_key).map { fragment.summary(it) })
        val deviceSettings = fragment.findPreference(app.getString(R.string.device_settings_screen_key))
        val states = ArrayList<Pair<Boolean, String?>>()
        // Each recorded state pairs whether the device section is enabled with the pairing
        // summary.
        fun state() = states.add(deviceSettings.isEnabled to fragment.summary(R.string.pairing_pref_key))
        state()
        // Bluetooth arrives: the screen asks again on its next resume
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        idle { settings.pause().resume() }
        state()
        // Connecting enables the device section and unpairing disables it again. Connecting and
        // then disconnecting leaves it disabled with the summary "disconnected".
        idle { wristband.connect() }
        state()
        fragment.click("unpair_button")
        state()
        idle { wristband.connect() }
        idle { wristband.disconnect() }
        state()
        assertEquals(listOf(false to "unsupported", false to "unpaired", true to "connected", false to "unpaired",
                false to "disconnected"), states)

        // Training and licenses each start one screen, in click order.
        fragment.click("training_button")
        fragment.click("licenses_button")
        assertEquals(listOf(TrainingFragmentActivity::class.java.name, LicenseActivity::class.java.name),
                startedActivities().map { it.component!!.className })
        fragment.click("firmware_button")
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Check for New Firmware?" to true, alert.title to alert.message.contains("the SmartDrive?"))
        val useMock = app.getString(R.string.useMockBluetoothService)
        // The virtual SmartDrive buttons set and clear the mock Bluetooth preference. The opposite
        // defaults used when reading make each check fail if the key was never written.
        fragment.click("virtual_sd_connect_button")
        assertTrue(prefs.getBoolean(useMock, false))
        fragment.click("virtual_sd_disconnect_button")
        assertFalse(prefs.getBoolean(useMock, true))
    }

    @Test
    fun changedSettingsAreConfirmedThenSentOrRolledBack() {
        main = AndroidHost.launch()
        idle { wristband.connect() }
        val activity = main.get()
        // Changing units to Kilometers and leaving with the wristband connected brings up a
        // Confirm dialog. Accepting it sends metric units and records kilometres as the unit last
        // known on the device.
        var settings = openSettings().also { it.second.set(R.string.units_pref_key, "Kilometers") }.first
        val confirm = leave(settings)
        assertEquals("Confirm", shadowOf(confirm).title)
        idle { confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertEquals(PushTrackerPacketUnits.METRIC, wristband.settings.units)
        assertEquals(SmartDriveUnitMode.KILOMETERS, activity.smartDrive_lastKnownDevice_unitMode)

        // without the wristband the update fails: the settings roll back and the user is told
        settings = openSettings().also { it.second.set(R.string.acceleration_pref_key, "50") }.first
        // The wristband disconnects after the change but before leaving, so the confirmed update
        // cannot reach it.
        idle { wristband.disconnect() }
        idle { leave(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertEquals("Device Settings Update Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // After the rollback, acceleration is back to 30 rather than 50 and units stay kilometres.
        // The wristband holds only the SET_SETTINGS command from the first, successful update.
        assertEquals(listOf(30, SmartDriveUnitMode.KILOMETERS), listOf(activity.smartDrive_accelerationMode, activity.smartDrive_unitMode))
        assertEquals(listOf(PushTrackerPacketCommandType.SET_SETTINGS), wristband.commands)
    }

    @Test
    fun deviceSettingsHelperRules() {
        val activity = AndroidHost.launch().get()
        val editor = prefs.edit()
        // No value written here is returned as stored, as the assertion below shows; for example,
        // "35" comes back as 30.
        for ((key, value) in listOf(R.string.acceleration_pref_key to "35", R.string.max_speed_pref_key to "110",
                R.string.tap_sensitivity_pref_key to "0", R.string.control_mode_pref_key to "MX3",
                R.string.units_pref_key to "Leagues", R.string.ez_mode_pref_key to "Maybe")) {
            editor.putString(app.getString(key), value)
        }
        // commit writes synchronously, so the readers below see the values at once.
        editor.commit()
        // outside 10..100 reads as the default; unknown strings as MX1, miles and no
        assertEquals(listOf(30, 70, 100, SmartDriveControlMode.MX1, SmartDriveUnitMode.MILES, false), listOf(
                activity.smartDrive_accelerationMode, activity.smartDrive_maxSpeedMode, activity.smartDrive_tapSensitivityMode,
                activity.smartDrive_controlMode, activity.smartDrive_unitMode, activity.smartDrive_ezMode))
        // the device copies have their own keys; any difference needs an update
        assertTrue(doesDeviceNeedSettingsUpdate(activity))  // MX1 here, MX2+ on the device
        // A device copy is written under the setting's key with ".device" appended, which leaves
        // the local value as it was.
        activity.smartDrive_lastKnownDevice_controlMode = SmartDriveControlMode.MX1
        assertEquals("MX1", prefs.getString(app.getString(R.string.control_mode_pref_key) + ".device", null))
        assertFalse(doesDeviceNeedSettingsUpdate(activity))
        // A device tap sensitivity of 90 against the local 100 makes the values differ again, so
        // an update is needed, while the local reading stays 100.
        activity.smartDrive_lastKnownDevice_tapSensitivityMode = 90
        assertEquals(true to 100, doesDeviceNeedSettingsUpdate(activity) to activity.smartDrive_tapSensitivityMode)
    }
}
