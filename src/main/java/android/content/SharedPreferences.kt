/*
 * Stores a Bundle in shared preferences as its JSON string and reads it back, so both sides must
 * use the same key.
 */
package android.content

import android.os.Bundle
import android.os.getJsonObject
import org.json.JSONObject
import org.json.getBundle

/**
 * Bundle to JSON string
 */
fun SharedPreferences.Editor.putBundle(key: String, bundle: Bundle) {
    putString(key, bundle.getJsonObject().toString())
}

/**
 * JSON string to Bundle
 */
fun SharedPreferences.getBundle(key: String): Bundle {
    // A missing key falls back to an empty JSON object rather than null.
    val json = getString(key, "{}")
    val obj = JSONObject(json)
    return obj.getBundle()
}
