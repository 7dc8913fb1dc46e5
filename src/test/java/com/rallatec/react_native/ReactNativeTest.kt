/*
 * Robolectric tests of the React Native host screens and bridge helpers. They cover LoginActivity
 * starting from and saving its state in shared preferences, and screens finishing on exit
 * broadcasts and back presses. They also cover the native modules of the app-wide instance
 * manager, and the conversions between Bundles, bridge maps and stored preferences. Every
 * broadcast is followed by idling the main looper, so receivers have run before anything is
 * asserted.
 */
package com.rallatec.react_native

import android.content.Intent
import android.content.getBundle
import android.content.pm.PackageInfo
import android.content.putBundle
import android.os.Bundle
import android.os.Looper
import android.os.rnBundle
import android.preference.PreferenceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.rallatec.smartdrive.SmartDriveApplication
import com.rallatec.smartdrive.battery.BatteryActivity
import com.rallatec.smartdrive.login.LoginActivity
import com.rallatec.smartdrive.settings.LicenseActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactNativeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The login screen's exit action; the second test shows LicenseActivity also finishes on it.
     */
    private val loginDone = "com.rallatec.smartdrive.LoginViewController.done"

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receivers, so the next
     * assertion sees their effect.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loginStartsFromTheSavedStateAndSavesANotLoggedInExit() {
        // The saved state is JSON; its number arrives as an int and its nested object as a nested
        // Bundle in the launch options.
        prefs.edit().putString(LoginActivity.kLoginStateKey, """{"user":"ann","step":2,"form":{"remember":true}}""").apply()
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val root = first.get().reactView!!
        assertEquals("RNPushTracker", root.moduleName)
        assertEquals("ann", root.launchOptions!!.getString("user"))
        assertEquals(2, root.launchOptions!!.getInt("step"))
        assertTrue(root.launchOptions!!.getBundle("form")!!.getBoolean("remember"))

        // An exit without loggedIn finishes the screen and saves its extras as the new state,
        // which is why the second screen starts as "bob".
        broadcast(Intent(loginDone).putExtra("user", "bob"))
        assertTrue(first.get().isFinishing)
        // Destroying the screen must detach its root view from the shared instance manager.
        first.pause().stop().destroy()
        // the app-wide manager lets go of the destroyed screen's view
        assertFalse(root in (app as SmartDriveApplication).reactInstanceManager.attachedRootViews)

        val second = Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals("bob", second.get().reactView!!.launchOptions!!.getString("user"))
        // With loggedIn true the screen still finishes, but "carl" is not saved: the stored user
        // stays "bob".
        broadcast(Intent(loginDone).putExtra("loggedIn", true).putExtra("user", "carl"))
        assertTrue(second.get().isFinishing)
        assertEquals("bob", prefs.getBundle(LoginActivity.kLoginStateKey).getString("user"))
    }

    @Test
    fun exitBroadcastFinishesItsScreenAndBackGoesThroughTheManager() {
        // Launch options come from the screen class (showLicenses) or from the starting intent's
        // extras (level 3.0).
        val licenses = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        assertTrue(licenses.reactView!!.launchOptions!!.getBoolean("showLicenses"))
        val battery = Robolectric.buildActivity(BatteryActivity::class.java, Intent().putExtra("level", 3.0)).setup().get()
        assertEquals("RNBatteryRoot", battery.reactView!!.moduleName)
        assertEquals(3.0, battery.reactView!!.launchOptions!!.getDouble("level"), 0.0)

        // The manager hands the back press to the screen resumed last.
        battery.onBackPressed()
        assertTrue(battery.isFinishing)
        assertFalse(licenses.isFinishing)

        // The battery screen's exit action does not finish the licenses screen.
        broadcast(Intent("com.rallatec.smartdrive.BatteryViewController.done"))
        assertFalse(licenses.isFinishing)
        // the same action from another installed app is not taken
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.other" })
        // Sent from another package's context, so the receiver must ignore it even though the
        // action matches.
        app.createPackageContext("com.example.other", 0).sendBroadcast(Intent(loginDone))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(licenses.isFinishing)
        broadcast(Intent(loginDone))
        assertTrue(licenses.isFinishing)
    }

    @Test
    fun packagesCreateTheModulesJavaScriptCalls() {
        val manager = (app as SmartDriveApplication).reactInstanceManager
        val modules = manager.nativeModules
        // Modules are expected in this fixed order; the indexes 1 and 2 used below depend on it.
        assertEquals(listOf("RNAnalytics", "RNNotificationCenter", "RNEnvironment"), modules.map { it.getName() })

        val answers = ArrayList<List<Any?>>()
        val callback = object : Callback {
            override fun invoke(vararg args: Any?) { answers.add(args.toList()) }
        }
        (modules[2] as RNEnvironment).getEnvironment("server", callback)
        // The callback is invoked once, with a single argument.
        assertEquals(listOf(""), answers.removeAt(0))

        val center = modules[1] as RNNotificationCenter
        // Both log messages arrive before any listener exists, so they must be held.
        broadcast(Intent("com.rallatec.smartdrive.logMessage").putExtra("type", "a"))
        broadcast(Intent("com.rallatec.smartdrive.logMessage").putExtra("count", 3))
        // Adding a listener hands it all held messages in one array, one map per intent's extras.
        // The message sent afterwards is not delivered at once (answers stays at 1); it waits for
        // the next listener added below, which receives only "c".
        center.addLogListener(callback)
        broadcast(Intent("com.rallatec.smartdrive.logMessage").putExtra("type", "c"))
        assertEquals(1, answers.size)
        val logs = answers[0][0] as ReadableArray
        assertEquals(2, logs.size())
        assertEquals("a", logs.getMap(0).getString("type"))
        assertEquals(3, logs.getMap(1).getInt("count"))
        center.addLogListener(callback)
        assertEquals("c", (answers[1][0] as ReadableArray).getMap(0).getString("type"))
    }

    @Test
    fun conversionsKeepNestedValuesAndDropWhatTheySay() {
        // The string pushed into the array is expected to be dropped; only the map survives
        // (single()).
        val inner = Arguments.createMap().apply { putString("name", "x"); putInt("n", 2) }
        val list = Arguments.createArray().apply { pushString("skipped"); pushMap(inner) }
        val bundle = getBundle(Arguments.createMap().apply {
            putMap("inner", inner); putArray("list", list); putNull("gone"); putBoolean("ok", true)
        })
        // getBundle turns nested maps into Bundles and stores numbers as doubles, so the int 2
        // reads back as 2.0; null entries are left out.
        assertEquals(2.0, bundle.getBundle("inner")!!.getDouble("n"), 0.0)
        assertEquals("x", (bundle.getParcelableArray("list")!!.single() as Bundle).getString("name"))
        assertFalse(bundle.containsKey("gone"))
        assertTrue(bundle.getBoolean("ok"))

        // getWritableMap keeps ints as ints, turns longs into doubles (5 becomes 5.0) and nulls
        // into ReadableType.Null, and leaves int arrays out.
        val map = getWritableMap(Bundle().apply {
            putBundle("inner", Bundle().apply { putString("name", "y") })
            putLong("time", 5L); putInt("count", 1); putString("none", null); putIntArray("ints", intArrayOf(1))
        })
        assertEquals("y", map.getMap("inner").getString("name"))
        assertEquals(5.0, map.getDouble("time"), 0.0)
        assertEquals(1, map.getInt("count"))
        assertEquals(ReadableType.Null, map.getType("none"))
        assertFalse(map.hasKey("ints"))

        // rnBundle turns longs and shorts into doubles (2^40 becomes 1099511627776.0), keeps ints,
        // and drops null strings and string lists.
        val rn = Bundle().apply {
            putLong("big", 1L shl 40); putString("none", null); putStringArrayList("names", arrayListOf("a"))
            putBundle("inner", Bundle().apply { putShort("s", 3); putInt("i", 4) })
        }.rnBundle
        assertEquals((1L shl 40).toDouble(), rn.getDouble("big"), 0.0)
        assertEquals(3.0, rn.getBundle("inner")!!.getDouble("s"), 0.0)
        assertEquals(4, rn.getBundle("inner")!!.getInt("i"))
        assertFalse(rn.containsKey("none") || rn.containsKey("names"))

        val editor = prefs.edit()
        // putBundle stores the whole Bundle as one JSON string in preferences.
        editor.putBundle("saved", Bundle().apply {
            putBundle("inner", Bundle().apply { putInt("n", 1) }); putString("s", "v"); putDouble("d", 1.5); putLong("big", 1L shl 40)
            putIntArray("ints", intArrayOf(1, 2)); putParcelableArray("list", arrayOf(Bundle().apply { putInt("n", 3) }))
        })
        editor.apply()
        // arrays are stored as JSON arrays
        val stored = JSONObject(prefs.getString("saved", null)!!)
        assertEquals("[1,2]" to """[{"n":3}]""", stored.getJSONArray("ints").toString() to stored.getJSONArray("list").toString())
        // Reading back keeps nested Bundles and strings but drops the double and the long; a
        // missing key gives an empty Bundle rather than null.
        val saved = prefs.getBundle("saved")
        assertEquals(1, (saved.get("inner") as Bundle).getInt("n"))
        assertEquals("v", saved.getString("s"))
        assertFalse(saved.containsKey("d") || saved.containsKey("big"))
        assertEquals(0, prefs.getBundle("missing").size())
    }
}
