/*
 * Names the SmartDrive, its Bluetooth module and the PushTracker, and maps positions 0 to 2 to
 * them, returning null past 2.
 */
package com.rallatec.smartdrive.hardware

enum class PushTrackerPacketDeviceType {
    SMARTDRIVE,
    SMARTDRIVE_BLUETOOTH,
    PUSH_TRACKER;

    companion object {
        val values = PushTrackerPacketDeviceType.values()
        fun typeForPosition(position: Int): PushTrackerPacketDeviceType? {
            if (position > values.size - 1) return null
            return values[position]
        }
    }
}
