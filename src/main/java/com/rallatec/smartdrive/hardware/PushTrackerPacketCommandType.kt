/*
 * Lists the command codes. Each constant's ordinal, noted beside it, is its numeric code, so
 * inserting or reordering constants shifts those codes.
 */
package com.rallatec.smartdrive.hardware

enum class PushTrackerPacketCommandType {
    SET_ACCELERATION, // 0
    SET_MAX_SPEED, // 1
    TAP, // 2
    DOUBLE_TAP, // 3
    SET_CONTROL_MODE, // 4
    SET_SETTINGS, // 5
    TURN_OFF_MOTOR, // 6
    START_JOURNEY, // 7
    STOP_JOURNEY, // 8
    PAUSE_JOURNEY, // 9
    SET_TIME, // 10
    START_OTA, // 11
    STOP_OTA, // 12
    OTA_READY, // 13
    CANCEL_OTA, // 14
    WAKE, // 15
    START_GAME, // 16
    STOP_GAME, // 17
    CONNECT_MP_GAME, // 18
    DISCONNECT_MP_GAME; // 19

    companion object {
        val values = PushTrackerPacketCommandType.values()
        fun typeForPosition(position: Int): PushTrackerPacketCommandType? {
            // Any code past the last constant, such as 20, yields null.
            if (position > values.size - 1) return null
            return values[position]
        }
    }
}
