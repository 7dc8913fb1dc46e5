package com.rallatec.smartdrive

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.rallatec.android.rx.service.RxService
import com.rallatec.devices.Wristband
import com.rallatec.smartdrive.hardware.BLEPushTrackerManager
import com.rallatec.smartdrive.hardware.PushTrackerServiceState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResultReceiver
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Plays the part of Android that Robolectric lacks: Robolectric only records the intents that
 * startService is given, so each one is handed here to a real instance of its service (one per
 * class, created on its first intent), and the main looper and the services' HandlerThreads are
 * run until nothing is left to do.
 */
object AndroidHost {
    private val services = LinkedHashMap<String, Service>()
    private var startId = 0

    /** Starts the app as the launcher would, from the manifest's MAIN/LAUNCHER intent. */
    @Suppress("UNCHECKED_CAST")
    fun launch(grantPermissions: Boolean = true): ActivityController<MainActivity> {
        reset()
        val app = RuntimeEnvironment.getApplication()
        if (grantPermissions) {
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        idle()
        return controller as ActivityController<MainActivity>
    }

    /** Forgets the services, the app's shared service clients and the wristband of an earlier test. */
    fun reset() {
        services.clear()
        for ((cls, field) in listOf(
                "com.rallatec.smartdrive.service.SmartDriveServiceClient" to "_sharedServiceClient",
                "com.rallatec.smartdrive.data_service.SmartDriveDataServiceClient" to "_sharedDataClient")) {
            Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // the wristband manager is an app-wide object: drop the server and wristband of an earlier test
        for ((field, value) in listOf("state" to PushTrackerServiceState.NOT_STARTED, "gattServer" to null, "device" to null,
                "hasPairedToWristband" to false, "otaCompletion" to null)) {
            BLEPushTrackerManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        Wristband.connected.clear()
        BluetoothAdapter.getDefaultAdapter()?.let { shadowOf(it).setEnabled(true) }  // none when a test made Bluetooth unsupported
    }

    /** The live instance of a service the app started. */
    fun <T : Service> service(cls: Class<T>): T? = cls.cast(services[cls.name])

    /** Delivers the started service intents and runs the loopers until all are quiet. */
    fun idle() {
        val app = RuntimeEnvironment.getApplication()
        val mainLooper = shadowOf(Looper.getMainLooper())
        for (round in 0 until 100) {
            var delivered = false
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                deliver(intent)
                delivered = true
            }
            services.values.forEach { (it as? RxService)?.serviceLooper?.let { looper -> shadowOf(looper).idle() } }
            val mainWasIdle = mainLooper.isIdle
            mainLooper.idle()
            if (!delivered && mainWasIdle && shadowOf(app).peekNextStartedService() == null) return
        }
    }

    /** Lets time pass (for the app's delayed work), idling as it goes. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            idle()
        }
    }

    private fun deliver(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        val component = intent.component
                ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.let { android.content.ComponentName(it.packageName, it.name) }
                ?: return
        val service = services.getOrPut(component.className) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create().get()
        }
        service.onStartCommand(intent, 0, ++startId)
    }
}

/**
 * Android hands a ResultReceiver's result to the receiver's handler, here the main thread, as the
 * app's code expects; Robolectric's shadow calls it at once on the service's thread.
 */
@Implements(ResultReceiver::class)
class HandlerResultReceiverShadow : ShadowResultReceiver() {
    @field:RealObject
    lateinit var receiver: ResultReceiver

    @Implementation
    override fun send(resultCode: Int, resultData: Bundle?) {
        ReflectionHelpers.getField<Handler?>(receiver, "mHandler")?.post { super.send(resultCode, resultData) }
                ?: super.send(resultCode, resultData)
    }
}
