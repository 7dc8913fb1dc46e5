package android.os

import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

fun Bundle.getJsonObject(): JSONObject {
    val json = JSONObject()
    for (k in keySet()) {
        // Nested Bundles become nested objects, also inside arrays, and arrays become JSON arrays.
        // Other values go to JSONObject.put as they are, where a null value leaves the key out.
        when(val value = get(k)) {
            is Bundle -> json.put(k, value.getJsonObject())
            is Array<*> -> json.put(k, JSONArray(value.map { if (it is Bundle) it.getJsonObject() else it }))
            else -> json.put(k, if (value?.javaClass?.isArray == true) JSONArray(value) else value)
        }
    }

    return json
}

/**
 * Hack to ensure the Bundle data is React-Native safe
 */
fun Bundle.getRnBundle(): Bundle {
    // Builds a new Bundle, so the receiver is left unchanged.
    val safeBundle = Bundle()

    for (k in keySet()) {
        // Nested Bundles are converted recursively. Unsupported types are logged and skipped.
        when (val value = get(k)) {
            // Keys with null values are dropped, not stored.
            null -> continue
        // Basics
            is String -> safeBundle.putString(k, value)
            is Boolean -> safeBundle.putBoolean(k, value)

        // Numbers
            is Number -> {
                // Int and Float keep their type. Long, Short, Byte and other Numbers widen to
                // Double, so large Longs can lose precision.
                when (value) {
                    is Int -> safeBundle.putInt(k, value)
                    is Float -> safeBundle.putFloat(k, value)
                    else -> safeBundle.putDouble(k, value.toDouble())
                }
            }

            is Bundle -> safeBundle.putBundle(k, value.getRnBundle())

        // Arrays
            is IntArray -> safeBundle.putIntArray(k, value)
            is DoubleArray -> safeBundle.putDoubleArray(k, value)
            is FloatArray -> safeBundle.putFloatArray(k, value)
            is BooleanArray -> safeBundle.putBooleanArray(k, value)

            else -> Timber.i("Bundle.rnBundle: Unsupported type: %s", value.javaClass.toString())
        }
    }

    return safeBundle
}

val Bundle.rnBundle: Bundle
    @JvmName("rnBundle")
    get() = getRnBundle()
