/*
 * Wraps a HashMap of keys to subscriptions so that clear, put, putAll and remove unsubscribe each
 * subscription they drop or replace. Reads go straight to the inner map, and entries, keys and
 * values return its live views, so removals made through those views do not unsubscribe.
 */
package com.zenvevik.android.rx

import rx.Subscription

// Keeps a map of keys to subscriptions, unsubscribing subscriptions that get removed or replaced.
class SubscriptionSet<T>: MutableMap<T, Subscription> {

    private val mMap = HashMap<T, Subscription>()

    override val size: Int
        get() = mMap.size

    override fun containsKey(key: T): Boolean = mMap.containsKey(key)

    override fun containsValue(value: Subscription): Boolean = mMap.containsValue(value)

    override fun get(key: T): Subscription? = mMap.get(key)

    override fun isEmpty(): Boolean = mMap.isEmpty()

    override val entries: MutableSet<MutableMap.MutableEntry<T, Subscription>>
        get() = mMap.entries

    override val keys: MutableSet<T>
        get() = mMap.keys

    override val values: MutableCollection<Subscription>
        get() = mMap.values

    override fun clear() {

        mMap.values.forEach {

            it.unsubscribe()
        }

        mMap.clear()
    }

    override fun put(key: T, value: Subscription): Subscription? {

        // If something was here and we're replacing it, we need to unsubscribe.
        val result = mMap.put(key, value)
        // Returns the replaced subscription already unsubscribed, or null when the key was new.
        result?.unsubscribe()

        return result
    }

    override fun putAll(from: Map<out T, Subscription>) {

        // Existing subscriptions for the incoming keys are unsubscribed before being overwritten.
        from.keys.forEach {

            get(it)?.unsubscribe()
        }

        mMap.putAll(from)
    }

    override fun remove(key: T): Subscription? {

        val result = mMap.remove(key)
        result?.unsubscribe()

        return result
    }
}
