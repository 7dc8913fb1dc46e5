/*
 * Runs each request on one background thread. onCreate starts a HandlerThread, and onStartCommand
 * copies the intent's extras into a message for ServiceHandler. The handler either asks the
 * subclass's handleServiceMessage for a Subscription and stores it in disposeSet under the request
 * id, or removes that id's entry. All messages pass through one Looper, so starts and stops are
 * handled in arrival order, and the clear posted by onDestroy runs after them on the same thread.
 */
package com.rallatec.android.rx.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.ResultReceiver

import com.rallatec.android.rx.RxIntentServiceHelper
import com.zenvevik.android.rx.SubscriptionSet

import rx.Subscription

abstract class RxService(val serviceName: String) : Service() {
    companion object {
        /**
         * Bundle key whose int value picks the operation: START_ID runs a request and STOP_ID
         * drops it. Any other value is ignored by handleMessage, including the 0 that getInt
         * returns when the key is missing.
         */
        val BUNDLE_EXTRA_START_OR_STOP = "com.rallatec.android.rx.BUNDLE_EXTRA_START_OR_STOP"
        val START_ID = 1001
        val STOP_ID = 1002
    }

    var serviceLooper: Looper? = null
    var serviceHandler: ServiceHandler? = null

    override fun onCreate() {
        val thread = HandlerThread(
                serviceName,
                android.os.Process.THREAD_PRIORITY_BACKGROUND)

        thread.start()

        serviceLooper = thread.looper
        serviceHandler = ServiceHandler(this, thread.looper)
    }

    override fun onDestroy() {
        // The subscriptions are dropped on the service thread after what is queued there; then
        // that thread ends.
        serviceHandler?.post { disposeSet.clear() }
        serviceLooper?.quitSafely()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { current ->
            serviceHandler?.let { currentService ->
                val msg = currentService.obtainMessage()
                // An intent without extras sets null data. Message.getData then yields an empty
                // bundle, whose start/stop value reads as 0 and so matches neither id.
                msg.setData(current.extras)
                currentService.sendMessage(msg)
            }
        }

        // Not sticky, so after the process is killed the service is not recreated unless new start
        // intents are pending.
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    abstract fun handleServiceMessage(
        bundle: Bundle,
        id: String,
        action: String,
        receiver: ResultReceiver?
    ): Subscription

    val disposeSet = SubscriptionSet<String>()

    class ServiceHandler(val service: RxService, looper: Looper)
        : Handler(looper) {

        override fun handleMessage(msg: Message?) {
            msg?.let {
                val bundle = msg.data
                val startStop = bundle.getInt(BUNDLE_EXTRA_START_OR_STOP)
                val id = bundle.getString(RxIntentServiceHelper.EXTRA_REQUEST_UUID)

                if (startStop == START_ID) {
                    val action = bundle.getString(RxIntentServiceHelper.EXTRA_REQUEST_COMMAND)
                    // receiver is null when the sender put no ResultReceiver in the extras.
                    val receiver =
                        if (bundle.containsKey(RxIntentServiceHelper.RESULT_RECEIVER_EXTRA))
                            bundle.getParcelable<ResultReceiver>(RxIntentServiceHelper.RESULT_RECEIVER_EXTRA)
                        else null

                    service.disposeSet[id] = service.handleServiceMessage(bundle, id, action, receiver)
                } else if (startStop == STOP_ID) {
                    service.disposeSet.remove(id)
                }
            }
        }
    }

    fun nopSubscription(): Subscription {
        // A no-op subscription that only records whether it was unsubscribed.
        return object : Subscription {
            var unsubscribed: Boolean = false

            override fun isUnsubscribed(): Boolean {
                return unsubscribed
            }

            override fun unsubscribe() {
                unsubscribed = true
            }


        }
    }
}
