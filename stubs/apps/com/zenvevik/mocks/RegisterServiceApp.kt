// Stand-in for the mock service apps, other apps that the app finds by an implicit action and that are
// not part of this project: a "register" request gets every bundle fed to the stand-in.
package com.zenvevik.mocks

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import com.rallatec.android.rx.RxIntentServiceHelper
import com.rallatec.android.rx.service.RxService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the mock service apps (other apps, not part of this project) that the app finds by
 * an implicit action: each answers a "register" request with every bundle fed to it, now and
 * later, until the request is stopped. install() registers it with Robolectric's package manager,
 * as installing that app would.
 */
abstract class RegisterServiceApp : Service() {
    class Feed {
        val bundles = ArrayList<Bundle>()
        val receivers = LinkedHashMap<String, ResultReceiver>()

        fun feed(bundle: Bundle) {
            bundles.add(bundle)
            receivers.values.forEach { it.send(Activity.RESULT_OK, bundle) }
        }
    }

    abstract val feed: Feed

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra(RxIntentServiceHelper.EXTRA_REQUEST_UUID) ?: return START_NOT_STICKY
        when (intent.getIntExtra(RxService.BUNDLE_EXTRA_START_OR_STOP, 0)) {
            RxService.START_ID -> if (intent.getStringExtra(RxIntentServiceHelper.EXTRA_REQUEST_COMMAND) == "register") {
                val receiver = intent.getParcelableExtra<ResultReceiver>(RxIntentServiceHelper.RESULT_RECEIVER_EXTRA)!!
                feed.receivers[id] = receiver
                feed.bundles.forEach { receiver.send(Activity.RESULT_OK, it) }
            }
            RxService.STOP_ID -> feed.receivers.remove(id)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun install(service: Class<out RegisterServiceApp>, action: String) {
            val component = ComponentName("com.zenvevik.mocks", service.name)
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            packageManager.addServiceIfNotPresent(component)
            packageManager.addIntentFilterForService(component, IntentFilter(action))
        }
    }
}

/** The mock Bluetooth service app: bundles with connected, connection_state, paired, daily_info, ... */
class BluetoothServiceApp : RegisterServiceApp() {
    override val feed get() = Companion.feed

    companion object {
        const val ACTION = "com.zenvevik.mocks.BluetoothService.BLUETOOTH_SERVICE"
        val feed = Feed()
        fun install() = install(BluetoothServiceApp::class.java, ACTION)
    }
}
