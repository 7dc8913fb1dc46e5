package com.rallatec.android.rx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver

import com.rallatec.android.rx.model.ErrorWrapper
import com.rallatec.android.rx.service.RxService

import java.util.UUID

import rx.Observable
import rx.subscriptions.Subscriptions

/**
 * Turns requests to an RxService into Observables. Each subscription starts the service with a new
 * request id and a ResultReceiver; RESULT_OK results are values, ACTIVITY_ERROR_VALUE results are
 * errors and RESULT_CANCELED completes. Unsubscribing asks the service to dispose of the request.
 */
open class RxServiceClient(val context: Context, val makeIntent: (Context) -> Intent) {

    fun <T> adaptIntentToObservable(action: String, transform: (Bundle) -> T): Observable<T> {
        return observableForRequest(action, null, null, transform)
    }

    fun <T> adaptIntentToObservable(action: String, extraKey: String, extra: Parcelable, transform: (Bundle) -> T): Observable<T> {
        return observableForRequest(action, extraKey, extra, transform)
    }

    private fun <T> observableForRequest(action: String, extraKey: String?, extra: Parcelable?, transform: (Bundle) -> T): Observable<T> {
        return Observable.create<T> { subscriber ->
            val id = UUID.randomUUID().toString()
            val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    if (subscriber.isUnsubscribed) return
                    val bundle = resultData ?: Bundle()
                    when (resultCode) {
                        Activity.RESULT_OK -> subscriber.onNext(transform(bundle))
                        RxIntentServiceHelper.ACTIVITY_ERROR_VALUE ->
                            subscriber.onError(bundle.getParcelable<ErrorWrapper>(RxIntentServiceHelper.RESULT_ERROR_KEY))
                        Activity.RESULT_CANCELED -> subscriber.onCompleted()
                    }
                }
            }

            val intent = makeIntent(context)
                    .putExtra(RxService.BUNDLE_EXTRA_START_OR_STOP, RxService.START_ID)
                    .putExtra(RxIntentServiceHelper.EXTRA_REQUEST_UUID, id)
                    .putExtra(RxIntentServiceHelper.EXTRA_REQUEST_COMMAND, action)
                    .putExtra(RxIntentServiceHelper.RESULT_RECEIVER_EXTRA, receiver)
            if (extraKey != null) intent.putExtra(extraKey, extra)

            subscriber.add(Subscriptions.create {
                context.startService(makeIntent(context)
                        .putExtra(RxService.BUNDLE_EXTRA_START_OR_STOP, RxService.STOP_ID)
                        .putExtra(RxIntentServiceHelper.EXTRA_REQUEST_UUID, id))
            })
            context.startService(intent)
        }
    }
}
