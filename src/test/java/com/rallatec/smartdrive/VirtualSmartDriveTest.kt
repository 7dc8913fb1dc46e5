/*
 * Tests of the virtual SmartDrive, which gets its data from a mock Bluetooth service app. Before
 * each test, the shared AndroidHost state is cleared. The cached shared client of
 * RxMockSmartDriveService is cleared by reflection, so each test builds a new one, and the mock
 * app's feed is cleared too. Pressing a Settings button toggles a stored flag that decides whether
 * the mock service is used. The tests then check that bundles fed by the mock app reach the shared
 * client's dailyInfo and errorInfo streams.
 */
package com.rallatec.smartdrive

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Button
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.mocks.MockHardwareManagers
import com.rallatec.smartdrive.mocks.RxMockSmartDriveService
import com.rallatec.smartdrive.model.DailyInfo
import com.rallatec.smartdrive.model.ErrorInfo
import com.rallatec.smartdrive.service.SmartDriveIntentService
import com.zenvevik.mocks.BluetoothServiceApp
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.TimeUnit

/** The virtual SmartDrive, fed by the mock Bluetooth service app. */
@RunWith(RobolectricTestRunner::class)
class VirtualSmartDriveTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun reset() {
        AndroidHost.reset()
        // The field is static, so set is given a null receiver.
        RxMockSmartDriveService::class.java.getDeclaredField("_shared").apply { isAccessible = true }.set(null, null)
        BluetoothServiceApp.feed.bundles.clear()
        BluetoothServiceApp.feed.receivers.clear()
    }

    @After
    fun resetHooks() = RxJavaHooks.reset()

    private fun pressInSettings(key: String): Boolean {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.handlePrefClick(Button(settings), key)
        AndroidHost.idle()
        // Returns the stored flag after the press; it reads false while the flag is unset.
        return prefs.getBoolean(app.getString(R.string.useMockBluetoothService), false)
    }

    /**
     * The list keeps filling as dailyInfo emits after this returns; the idle delivers what is
     * already pending.
     */
    private fun days() = ArrayList<DailyInfo>().also { days ->
        RxSmartDriveServiceType.getOrCreateSharedServiceClient(app).dailyInfo.subscribe { days.add(it) }
        AndroidHost.idle()
    }

    @Test
    fun connectToVirtualSmartDriveFeedsTheAppFromTheMockApp() {
        BluetoothServiceApp.install()
        BluetoothServiceApp.feed.feed(Bundle().apply { putBoolean("connected", true) })
        // With the mock app answering as connected, the connect button sets the flag.
        assertTrue(pressInSettings("virtual_sd_connect_button"))

        AndroidHost.launch()
        // The launched service runs on the mock hardware managers because the flag is set.
        assertTrue(AndroidHost.service(SmartDriveIntentService::class.java)!!.hardwareManagers is MockHardwareManagers)
        assertEquals(app.getString(R.string.pairing_pref_value_connected), prefs.getString(app.getString(R.string.pairing_pref_key), null))
        val days = days()
        val today = LocalDate.now()
        BluetoothServiceApp.feed.feed(Bundle().apply {
            putBoolean("daily_info", true)
            // The bundle's type flag and its date fields become a DailyInfo for today, with the
            // pushesWith value carried over.
            putInt("year", today.year); putInt("month", today.monthOfYear); putInt("day", today.dayOfMonth); putInt("pushesWith", 42)
        })
        AndroidHost.idle()
        assertTrue(days.any { LocalDate(it.date) == today && it.pushesWith == 42 })
        val errors = ArrayList<ErrorInfo>()
        RxSmartDriveServiceType.getOrCreateSharedServiceClient(app).errorInfo.subscribe { errors.add(it) }
        BluetoothServiceApp.feed.feed(Bundle().apply {
            putBoolean("error_info", true)
            // An error_info bundle reaches errorInfo subscribers as exactly one ErrorInfo carrying
            // its count.
            putInt("year", today.year); putInt("month", today.monthOfYear); putInt("day", today.dayOfMonth); putInt("numOverCurrentErrors", 2)
        })
        AndroidHost.idle()
        assertEquals(2, errors.single().numOverCurrentErrors)

        // The disconnect button clears the flag again.
        assertFalse(pressInSettings("virtual_sd_disconnect_button"))
    }

    @Test
    fun noMockAppOrTwoShowAToast() {
        // The empty error handler keeps the failure from being thrown; the only effect checked is
        // the toast.
        RxMockSmartDriveService(app).isConnected.subscribe({}, {})
        assertEquals("Cannot find a matching service!", ShadowToast.getTextOfLatestToast())
        BluetoothServiceApp.install()
        val other = ComponentName("com.other.mocks", "com.other.mocks.BluetoothService")
        shadowOf(app.packageManager).addServiceIfNotPresent(other)
        // A second service answering the same action makes the lookup ambiguous.
        shadowOf(app.packageManager).addIntentFilterForService(other, IntentFilter(BluetoothServiceApp.ACTION))
        RxMockSmartDriveService(app).isConnected.subscribe({}, {})
        assertEquals("Found multiple matching services!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fakeDataFeedsDaysThroughTheService() {
        val clock = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { clock }
        AndroidHost.launch()
        val service = AndroidHost.service(SmartDriveIntentService::class.java)!!
        val days = days()
        service.generateFakeDataForDays(2)
        // The generated days are released on computation-scheduler timers, so the virtual clock
        // must pass before they arrive.
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        AndroidHost.idle()
        // Even indexes land today, an explicit day count wins over the index.
        service.addRandomDataPoint(4)
        service.addRandomDataPoint(1, 5)
        AndroidHost.idle()
        val today = LocalDate.now()
        // The generated days supply the first three dates, 0, 1 and 2 days back. Index 4 then
        // lands today, and the explicit 5 gives five days back.
        assertEquals(listOf(0, 1, 2, 0, 5).map { today.minusDays(it) }, days.map { LocalDate(it.date) })
    }
}
