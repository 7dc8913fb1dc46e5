/*
 * Converts a React Native array into Bundles, keeping only map entries, in order.
 */
package com.rallatec.react_native

import android.os.Bundle
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType

fun ReadableArray.getBundleArray(): Array<Bundle> {
    val arr = ArrayList<Bundle>()
    for (i in 0 until size()) {
        val type = getType(i)
        // Non-map entries are dropped, so for example [map, 3, map] yields two Bundles.
        when (type) {
            ReadableType.Map -> {
                arr.add(getBundle(getMap(i)))
            }
            else -> {
                // Other types are skipped
            }
        }
    }
    return arr.toTypedArray()
}
