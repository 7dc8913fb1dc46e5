package com.rallatec.react_native

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

fun getBundle(map: ReadableMap): Bundle {
    val bundle = Bundle()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        // Numbers come back as Doubles; arrays keep only their maps (see getBundleArray).
        when (map.getType(key)) {
            ReadableType.Boolean -> bundle.putBoolean(key, map.getBoolean(key))
            ReadableType.Number -> bundle.putDouble(key, map.getDouble(key))
            ReadableType.String -> bundle.putString(key, map.getString(key))
            ReadableType.Map -> bundle.putBundle(key, getBundle(map.getMap(key)))
            ReadableType.Array -> bundle.putParcelableArray(key, map.getArray(key).getBundleArray())
            else -> {
                // Null entries are skipped
            }
        }
    }
    return bundle
}

fun getWritableMap(bundle: Bundle): WritableMap {
    val map = Arguments.createMap()
    for (key in bundle.keySet()) {
        // Int stays Int, other numbers become Doubles; values of other types are skipped.
        when (val value = bundle.get(key)) {
            null -> map.putNull(key)
            is Boolean -> map.putBoolean(key, value)
            is Int -> map.putInt(key, value)
            is Number -> map.putDouble(key, value.toDouble())
            is String -> map.putString(key, value)
            is Bundle -> map.putMap(key, getWritableMap(value))
            else -> {
                // Other types are skipped
            }
        }
    }
    return map
}
