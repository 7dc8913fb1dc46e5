/*
 * Enumerates error kinds by ordinal codes 0 to 4. typeForPosition maps a code back to its constant
 * and returns null for any code above 4.
 */
package com.rallatec.smartdrive.hardware

enum class PushTrackerPacketErrorType {
    BATTERY_VOLTAGE, // 0
    OVER_CURRENT, // 1
    MOTOR_PHASES, // 2
    GYRO_RANGE, // 3
    OTA_UNAVAILABLE; // 4

    companion object {
        val values = PushTrackerPacketErrorType.values()
        fun typeForPosition(position: Int): PushTrackerPacketErrorType? {
            if (position > values.size - 1) return null
            return values[position]
        }
    }
}
