/*
 * Sets up the process when it starts. It builds the React Native instance manager, publishes
 * itself as a static instance, and initializes Joda-Time and Realm. It also installs a crash
 * handler that ignores two specific error messages and passes every other throwable on to the
 * handler that was installed before.
 */
package com.rallatec.smartdrive

import android.app.Application

import com.facebook.react.ReactInstanceManager
import com.rallatec.react_native.RNActivity

import io.realm.Realm

import net.danlew.android.joda.JodaTimeAndroid

class SmartDriveApplication : Application() {

    lateinit var reactInstanceManager: ReactInstanceManager

    override fun onCreate() {
        super.onCreate()

        reactInstanceManager = RNActivity.appInstanceManager(this)

        // Until onCreate reaches this point, instance reads as null.
        theInstance = this

        JodaTimeAndroid.init(this)

        Realm.init(this)

        // Captured before it is replaced, so that throwables which don't match still reach the
        // earlier handler.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(thread: Thread, throwable: Throwable) {
                // Matching uses the exact message text. A throwable with a null message or any
                // other message is passed on.
                when (throwable.message) {
                    "WebSocket connection no longer valid", "Listener failed to call close on message payload." -> {
                        // These errors are swallowed instead of crashing the app
                    }

                    else -> previousHandler.uncaughtException(thread, throwable)
                }
            }
        })
    }

    companion object {
        /**
         * The getter reads through to theInstance, and the private setter is never used by it.
         */
        var instance: SmartDriveApplication? = null
            get() = theInstance
            private set

        private var theInstance: SmartDriveApplication? = null
    }

}
