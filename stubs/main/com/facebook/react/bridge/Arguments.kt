// Stands in for React Native, whose JavaScript engine does not load on the JVM.
// The maps and arrays JavaScript values cross the bridge in, kept in memory.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = ArgumentsMap()

    @JvmStatic
    fun createArray(): WritableArray = ArgumentsArray()
}

private fun typeOf(value: Any?) = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap -> ReadableType.Map
    else -> ReadableType.Array
}

private class ArgumentsMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun keySetIterator() = object : ReadableMapKeySetIterator {
        private val keys = values.keys.toList().iterator()
        override fun hasNextKey() = keys.hasNext()
        override fun nextKey() = keys.next()
    }
    override fun hasKey(name: String) = values.containsKey(name)
    /**
     * A missing key reads as Null here, whereas React Native's map throws NoSuchKeyException.
     */
    override fun getType(name: String) = typeOf(values[name])
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getInt(name: String) = (values[name] as Number).toInt()
    /**
     * A missing key gives null here, where React Native throws NoSuchKeyException.
     */
    override fun getString(name: String) = values[name] as String?
    override fun getMap(name: String) = values[name] as ReadableMap
    override fun getArray(name: String) = values[name] as ReadableArray

    override fun putNull(key: String) { values[key] = null }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }

    override fun toString() = values.toString()
}

private class ArgumentsArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun getType(index: Int) = typeOf(values[index])
    override fun getBoolean(index: Int) = values[index] as Boolean
    override fun getDouble(index: Int) = (values[index] as Number).toDouble()
    override fun getInt(index: Int) = (values[index] as Number).toInt()
    override fun getString(index: Int) = values[index] as String?
    override fun getMap(index: Int) = values[index] as ReadableMap
    override fun getArray(index: Int) = values[index] as ReadableArray

    override fun pushNull() { values.add(null) }
    override fun pushBoolean(value: Boolean) { values.add(value) }
    override fun pushDouble(value: Double) { values.add(value) }
    override fun pushInt(value: Int) { values.add(value) }
    override fun pushString(value: String?) { values.add(value) }
    override fun pushMap(value: ReadableMap?) { values.add(value) }
    override fun pushArray(value: ReadableArray?) { values.add(value) }

    override fun toString() = values.toString()
}
