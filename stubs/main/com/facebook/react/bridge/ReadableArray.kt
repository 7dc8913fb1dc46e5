// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react.bridge

interface ReadableArray {
    fun size(): Int
    fun getType(index: Int): ReadableType
    fun getBoolean(index: Int): Boolean
    fun getDouble(index: Int): Double
    fun getInt(index: Int): Int
    fun getString(index: Int): String?
    fun getMap(index: Int): ReadableMap
    fun getArray(index: Int): ReadableArray
}

interface WritableArray : ReadableArray {
    fun pushNull()
    fun pushBoolean(value: Boolean)
    fun pushDouble(value: Double)
    fun pushInt(value: Int)
    fun pushString(value: String?)
    fun pushMap(value: ReadableMap?)
    fun pushArray(value: ReadableArray?)
}
