/*
 * Bridges broadcasts and the script. Each broadcast with the log-message action has its extras
 * queued in messages, and addLogListener leaves one callback that maybeSendLogs fires with the
 * whole queue once both exist. A callback is used once and then dropped, so the script must
 * register again for the next batch; messages that arrive in between wait in the queue.
 */
package com.rallatec.react_native

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class RNNotificationCenter(rnContext: ReactApplicationContext) : ReactContextBaseJavaModule(rnContext) {

    var messages: MutableList<Bundle> = ArrayList<Bundle>()

    init {
        val br = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.extras?.let {
                    // The script thread hands over the queue under the same lock.
                    synchronized(this@RNNotificationCenter) {
                        messages.add(it)
                        maybeSendLogs()
                    }
                }
            }
        }

        rnContext.registerReceiver(br, IntentFilter("com.rallatec.smartdrive.logMessage"))
    }

    private var sendLogs: Callback? = null

    override fun getName(): String {
        return "RNNotificationCenter"
    }

    private fun maybeSendLogs() {
        val send = sendLogs
        if (!messages.isEmpty() && send != null) {
            val logs = Arguments.createArray()
            messages.forEach {
                System.out.print("Adding an item")
                logs.pushMap(getWritableMap(it))
            }
            messages.clear()

            sendLogs = null
            send.invoke(logs)
        }
    }

    @ReactMethod
    fun sendNotification(name: String, parameters: ReadableMap) {
        // For example, name logMessage gives the very action this module listens for, so the
        // script can feed its own log queue. Nothing is sent when no activity is current.
        val intent = Intent("com.rallatec.smartdrive." + name)
        intent.putExtras(getBundle(parameters))
        currentActivity?.sendBroadcast(intent)
    }

    @ReactMethod
    @Synchronized
    fun addLogListener(callback: Callback) {
        sendLogs = callback;
        maybeSendLogs()
    }
}
