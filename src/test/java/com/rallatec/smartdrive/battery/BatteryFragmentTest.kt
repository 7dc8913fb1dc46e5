/*
 * Stores battery use for yesterday and today, switches to kilometres and launches MainActivity.
 * The test then checks three things: the batteryLevel broadcast, the launch options of the React
 * view, and the message kept by the app's RNNotificationCenter. It then sends two notifications
 * from the JavaScript side, showBatteryLevels and showPairing. The first opens BatteryActivity
 * with the battery values and unit name, and the second opens PairingActivity.
 */
package com.rallatec.smartdrive.battery

import android.os.Looper
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.rallatec.react_native.RNNotificationCenter
import com.rallatec.smartdrive.AndroidHost
import com.rallatec.smartdrive.PairingActivity
import com.rallatec.smartdrive.R
import com.rallatec.smartdrive.SmartDriveApplication
import com.rallatec.smartdrive.SmartDriveUnitMode
import com.rallatec.smartdrive.data_service.SingleDayData
import com.rallatec.smartdrive.smartDrive_unitMode
import com.rallatec.smartdrive.view_model.referenceDate
import io.realm.Realm
import org.joda.time.DateTime
import org.joda.time.Days
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryFragmentTest {
    @Test
    fun batteryLevelsGoOutAsLogMessagesAndOpenTheBatteryScreen() {
        val app = RuntimeEnvironment.getApplication()
        // Today's day number, counted from referenceDate as SingleDayData stores it.
        val today = Days.daysBetween(referenceDate.toLocalDate(), DateTime().toLocalDate()).days
        Realm.getDefaultInstance().apply {
            beginTransaction()
            // Yesterday gives 5.0 miles over 50 % SD, that is 0.1 miles per percent. Today
            // supplies the use shown: 30 % SD and 12 % PT.
            copyToRealmOrUpdate(SingleDayData(dayNumber = today - 1, distanceInMiles = 5.0, batteryUsagePercentSD = 50.0))
            copyToRealmOrUpdate(SingleDayData(dayNumber = today, batteryUsagePercentSD = 30.0, batteryUsagePercentPT = 12.0))
            commitTransaction()
        }
        app.smartDrive_unitMode = SmartDriveUnitMode.KILOMETERS
        val main = AndroidHost.launch().get()
        // The ratio of 0.1 miles per percent, converted with 1.60934 km per mile.
        val kmPerPercent = 0.1 * 1.60934

        // The latest broadcast whose type extra is batteryLevel.
        val log = shadowOf(app).broadcastIntents.last { it.getStringExtra("type") == "batteryLevel" }.extras!!
        assertEquals(30.0, log.getDouble("batteryUsagePercentSD"), 0.0)
        assertEquals(12.0, log.getDouble("batteryUsagePercentPT"), 0.0)
        assertEquals(kmPerPercent, log.getDouble("unitsPerBatteryPercentage"), 1e-9)

        // The battery view starts with its three launch values.
        val root = main.fragmentManager.findFragmentById(R.id.battery_fragment).view as ReactRootView
        // The launch options hold exactly these three keys.
        assertEquals(setOf("batteryUsagePercentSD", "batteryUsagePercentPT", "isConnected"), root.launchOptions!!.keySet())

        // The app's own notification center kept the log message for JavaScript's listener.
        val manager = (app as SmartDriveApplication).reactInstanceManager
        // single() fails unless exactly one RNNotificationCenter is registered.
        val center = manager.nativeModules.filterIsInstance<RNNotificationCenter>().single()
        val logs = ArrayList<ReadableMap>()
        center.addLogListener(object : Callback {
            // The listener receives an array of message maps and collects every one.
            override fun invoke(vararg args: Any?) = (args[0] as ReadableArray).let { a -> (0 until a.size()).forEach { logs.add(a.getMap(it)) } }
        })
        assertEquals(30.0, logs.last { it.getString("type") == "batteryLevel" }.getDouble("batteryUsagePercentSD"), 0.0)

        // JavaScript asks for the screens through the notification center.
        center.sendNotification("showBatteryLevels", Arguments.createMap().apply { putInt("from", 1) })
        shadowOf(Looper.getMainLooper()).idle()
        // The from value of 1 goes out in the broadcast as the double 1.0.
        assertEquals(1.0, shadowOf(app).broadcastIntents.last().getDoubleExtra("from", 0.0), 0.0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(BatteryActivity::class.java.name, intent.component!!.className)
        assertEquals(30.0, intent.getDoubleExtra("batteryUsagePercentSD", 0.0), 0.0)
        assertEquals(kmPerPercent, intent.getDoubleExtra("unitsPerBatteryPercentage", 0.0), 1e-9)
        // The unit name follows the kilometres setting made before launch.
        assertEquals(app.getString(R.string.units_suffix_kilometers), intent.getStringExtra("unitName"))
        val battery = Robolectric.buildActivity(BatteryActivity::class.java, intent).setup().get()
        // BatteryActivity passes the PT use on to its React view.
        assertEquals(12.0, battery.reactView!!.launchOptions!!.getDouble("batteryUsagePercentPT"), 0.0)

        center.sendNotification("showPairing", Arguments.createMap())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PairingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
