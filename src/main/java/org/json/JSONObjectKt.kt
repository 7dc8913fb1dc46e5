/*
 * Copies a JSONObject's top-level keys into a new Bundle, turning nested objects into nested
 * Bundles stored as Parcelables.
 */
@file:JvmName("JSONObjectKt")

package org.json

import android.os.Bundle
import android.util.Log

fun JSONObject.getBundle(): Bundle {
    val bundle = Bundle()
    keys().forEach { k ->
        val v = get(k)
        // Example: {"a":1,"b":{"c":"x"}} gives Int a=1 and Parcelable b holding c="x"; other value
        // types, such as arrays or doubles, are logged and left out.
        when (v) {
            is JSONObject -> bundle.putParcelable(k, v.getBundle())
            is String -> bundle.putString(k, v)
            is Int -> bundle.putInt(k, v)
            is Boolean -> bundle.putBoolean(k, v)
            else -> Log.e("JSONObject.bundle", "Unsupported type")
        }
    }
    return bundle
}
