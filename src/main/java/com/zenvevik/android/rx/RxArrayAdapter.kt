package com.zenvevik.android.rx

import android.content.Context
import android.widget.ArrayAdapter

import rx.Observable
import rx.Observer

/**
 * Base implementation of an adapter that takes data from an Observable and presents it.
 * TODO: Implement a worker thread instead of subscribing on the UI thread.
 */
open class RxArrayAdapter<T>(context: Context, resource: Int, protected val observable: Observable<List<T>>)
	                : ArrayAdapter<T>(context, resource), Observer<List<T>> {

	protected val subscription = SubscriptionProperty()

	open fun subscribe() {

		// Assigning through the property unsubscribes any earlier subscription, so calling
		// subscribe twice leaves only one live.
		subscription.subscription = observable.subscribe(this)
	}

	open fun unsubscribe() {

		// Setting null unsubscribes the current subscription, and repeated calls do nothing.
		subscription.subscription = null
	}

	override fun onNext(t: List<T>?) {

		// Each emission replaces the whole contents instead of appending.
		clear()
		addAll(t)
	}

	override fun onCompleted() {}

	override fun onError(t: Throwable?) {}
}
