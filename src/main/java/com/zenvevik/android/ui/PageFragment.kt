/*
 * Base class for page fragments. onCreateView calls the base implementation, then hands view
 * creation to helpCreatePageView, which casts the fragment to PageFragmentMixIn and calls the
 * onCreatePageView that a subclass must implement. Each instance also holds its own
 * SubscriptionSet keyed by strings.
 */
package com.zenvevik.android.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenvevik.android.rx.SubscriptionSet

// A fragment containing a page of content.
abstract class PageFragment : Fragment(), PageFragmentMixIn {
    companion object {
        val kShowToolbarKey = "ISKShowToolbar"
    }

    val subscriptions = SubscriptionSet<String>()

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The base result is discarded; only the subclass's page view is returned.
        super.onCreateView(inflater, container, savedInstanceState)
        return helpCreatePageView(inflater, container, savedInstanceState)
    }

    // Overrode by subclass.
    abstract override fun onCreatePageView(inflater: LayoutInflater,
                                           container: ViewGroup?,
                                           savedInstanceState: Bundle?): View
}
