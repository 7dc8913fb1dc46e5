/*
 * Lets any Fragment that implements PageFragmentMixIn build its view through one shared call, as
 * PageFragment.onCreateView does.
 */
@file:JvmName("PageFragmentKt")

package com.zenvevik.android.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

// Delegates view creation to the fragment's PageFragmentMixIn implementation.
fun Fragment.helpCreatePageView(inflater: LayoutInflater,
                                container: ViewGroup?,
                                savedInstanceState: Bundle?): View {
    // The cast throws ClassCastException when the receiver does not implement PageFragmentMixIn.
    return (this as PageFragmentMixIn).onCreatePageView(inflater, container, savedInstanceState)
}
