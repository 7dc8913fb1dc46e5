// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react.bridge

/**
 * Unlike React Native's ReadableMap, this one has no isNull(name).
 */
interface ReadableMap {
    fun keySetIterator(): ReadableMapKeySetIterator
    fun hasKey(name: String): Boolean
    fun getType(name: String): ReadableType
    fun getBoolean(name: String): Boolean
    fun getDouble(name: String): Double
    fun getInt(name: String): Int
    fun getString(name: String): String?
    fun getMap(name: String): ReadableMap
    fun getArray(name: String): ReadableArray
}

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean
    fun nextKey(): String
}

interface WritableMap : ReadableMap {
    fun putNull(key: String)
    fun putBoolean(key: String, value: Boolean)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putString(key: String, value: String?)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}
