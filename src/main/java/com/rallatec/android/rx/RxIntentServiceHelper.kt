/*
 * Relays a stream of Parcelable results to registered ResultReceivers. Each value goes to every
 * current receiver under resultKey with RESULT_OK. Errors go under RESULT_ERROR_KEY with code
 * 1001, and completion sends RESULT_CANCELED with an empty Bundle. The latest value is cached, so
 * a receiver added later gets it at once. Errors and completion clear the cache and drop all
 * receivers, which makes them terminal for those receivers.
 */
package com.rallatec.android.rx

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import rx.Subscription

class RxIntentServiceHelper<T, E>(
        private val resultKey: String
) where E: Throwable, E: Parcelable, T: Parcelable {

    companion object {
        val EXTRA_REQUEST_UUID = "com.rallatec.android.rx.extra.REQUEST_UUID"
        val EXTRA_REQUEST_COMMAND = "com.rallatec.android.rx.extra.EXTRA_REQUEST_COMMAND"
        val RESULT_RECEIVER_EXTRA = "com.rallatec.android.rx.extra.RESULT_RECEIVER"
        val RESULT_ERROR_KEY = "com.rallatec.android.rx.extra.RESULT_ERROR"
        /**
         * This result code for errors is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so
         * receivers can tell the three outcomes apart.
         */
        val ACTIVITY_ERROR_VALUE = 1001
    }

    /**
     * This is null before the first value and again after onError or onCompleted, so nothing is
     * replayed then.
     */
    private var mostRecentValue: T? = null
    /**
     * As a set, it means registering the same receiver twice still delivers each event to it once.
     */
    var receivers = HashSet<ResultReceiver>()

    fun newValue(value: T) {
        this.mostRecentValue = value
        receivers.forEach { sendValue(it, value) }
    }

    fun onError(error: E) {
        this.mostRecentValue = null
        receivers.forEach { sendError(it, error) }

        // Cleanup
        receivers.clear()
    }

    fun onCompleted() {
        this.mostRecentValue = null
        receivers.forEach { sendCompleted(it) }

        // Cleanup
        receivers.clear()
    }

    fun newReceiver(r: ResultReceiver): Subscription {
        receivers.add(r)

        // The cached value is replayed only to the new receiver, and after adding it, so that it
        // also gets every later value.
        mostRecentValue?.let { sendValue(r, it) }

        return object : Subscription {
            var unsubscribed = false

            override fun isUnsubscribed(): Boolean {
                return unsubscribed
            }

            override fun unsubscribe() {
                unsubscribed = true
                // Removing the receiver from the shared set stops further sends to it; after
                // onError or onCompleted the set is already empty.
                receivers.remove(r)
            }
        }
    }

    private fun sendValue(receiver: ResultReceiver, value: T) {
        val bundle = Bundle()
        bundle.putParcelable(resultKey, value)
        receiver.send(Activity.RESULT_OK, bundle)
    }

    private fun sendError(receiver: ResultReceiver, error: E) {
        val bundle = Bundle()
        bundle.putParcelable(RESULT_ERROR_KEY, error)
        receiver.send(ACTIVITY_ERROR_VALUE, bundle)
    }

    private fun sendCompleted(receiver: ResultReceiver) {
        val bundle = Bundle()
        receiver.send(Activity.RESULT_CANCELED, bundle)
    }
}
