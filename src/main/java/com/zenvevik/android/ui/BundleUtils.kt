package com.zenvevik.android.ui

import android.os.Bundle

// Reads values from several bundles in order, so that views using this can read data from both
// the saved instance state and the arguments. The first bundle containing a key wins.
class BundleUtils(var bundles: List<Bundle>) {
    /**
     * savedInstanceState goes first so restored values override the original arguments. It is null
     * on first creation, so only the arguments are read then.
     */
    constructor(savedInstanceState: Bundle?, arguments: Bundle) : this(
            if (savedInstanceState == null) listOf(arguments)
            else listOf(savedInstanceState, arguments)
    )

    // Gets a string from the bundles, null if no bundle contains the key.
    fun getString(key: String): String? {
        for (bundle in bundles) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key)
            }
        }
        return null
    }

    /**
     * containsKey is checked because Bundle.getInt returns 0 for a missing key. Here a missing key
     * gives null instead.
     */
    fun readInt(key: String): Int? {
        for (bundle in bundles) {
            if (bundle.containsKey(key)) {
                return bundle.getInt(key)
            }
        }
        return null
    }
}
