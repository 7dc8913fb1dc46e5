/*
 * Enumerates the kinds of data packet. The ordinal beside each constant is the code that
 * typeForPosition maps back, for example 6 to VERSION_INFO.
 */
package com.rallatec.smartdrive.hardware

enum class PushTrackerPacketDataType {
    MOTOR_DISTANCE, // 0
    SPEED, // 1
    COAST_TIME, // 2
    PUSHES, // 3
    MOTOR_STATE, // 4
    BATTERY_LEVEL, // 5
    VERSION_INFO, // 6
    DAILY_INFO, // 7
    JOURNEY_INFO, // 8
    MOTOR_INFO, // 9
    DEVICE_INFO, // 10
    READY, // 11
    ERROR_INFO; // 12

    companion object {
        val values = PushTrackerPacketDataType.values()
        fun typeForPosition(position: Int): PushTrackerPacketDataType? {
            // Codes above 12 return null.
            if (position > values.size - 1) return null
            return values[position]
        }
    }
}
