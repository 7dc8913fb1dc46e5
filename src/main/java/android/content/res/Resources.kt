/*
 * Looks up a display string by its value, where the two string arrays are paired by index.
 */
package android.content.res

fun Resources.getStringByValue(stringsId: Int, valuesId: Int, key: String, missingValue: String): String {
    val strings = getStringArray(stringsId)
    val values = getStringArray(valuesId)

    // Only indices present in both arrays are checked, and the first match wins; no match returns
    // missingValue.
    for (i in 0 until Math.min(values.size, strings.size)) {
        if (values[i] == key) {
            return strings[i]
        }
    }

    return missingValue
}
