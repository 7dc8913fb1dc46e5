/*
 * Names the drive control modes, gives each a lowercase text name, and turns a numeric position
 * into a mode by ordinal.
 */
package com.rallatec.smartdrive.hardware

enum class PushTrackerPacketControlMode {
    // if you add values here, also update stringValue()
    BEGINNER,
    INTERMEDIATE,
    ADVANCED,
    OFF;

    fun stringValue(): String {
        when(this) {
            BEGINNER -> return "beginner"
            INTERMEDIATE -> return "intermediate"
            ADVANCED -> return "advanced"
            OFF -> return "off"
        }
    }

    companion object {
        val values = PushTrackerPacketControlMode.values()
        /**
         * Positions 0 to 3 map to BEGINNER through OFF, and 4 or higher returns null.
         */
        fun modeForPosition(position: Int): PushTrackerPacketControlMode? {
            if (position > values.size - 1) return null
            return values[position]
        }
    }
}
