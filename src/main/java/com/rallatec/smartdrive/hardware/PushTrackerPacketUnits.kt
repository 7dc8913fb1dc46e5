/*
 * Lists unit systems. unitsForPosition decodes them from an index by declaration order, and
 * stringValue gives lowercase text for each.
 */
package com.rallatec.smartdrive.hardware

enum class PushTrackerPacketUnits {
    ENGLISH,
    METRIC,
    ;

    companion object {
        val values = values()

        fun unitsForPosition(position: Int): PushTrackerPacketUnits? {
            return if (position > values.size - 1) null
            else values[position]
        }
    }

    fun stringValue(): String {
        return when (this) {
            ENGLISH -> "english"
            METRIC -> "metric"
        }
    }
}
