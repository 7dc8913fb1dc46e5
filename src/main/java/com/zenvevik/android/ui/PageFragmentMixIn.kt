package com.zenvevik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

// Mix-in interface for fragments that create their content view as a page.
interface PageFragmentMixIn {
    /**
     * This is called during onCreateView and must return a non-null view.
     */
    fun onCreatePageView(inflater: LayoutInflater,
                         container: ViewGroup?,
                         savedInstanceState: Bundle?): View
}
