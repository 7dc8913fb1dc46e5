package com.zenvevik.android.rx

import rx.Subscription

// any time a value goes away we should unsubscribe.
class SubscriptionProperty {

    private var _subscription: Subscription? = null

    var subscription: Subscription?
        get() = _subscription
        set(value) {

            // The old subscription is unsubscribed before being replaced, so overwriting or
            // nulling never leaves it running.
            _subscription?.unsubscribe()
            _subscription = value
        }
}
