/*
 * Lists the three control modes and maps each to a PushTrackerPacketControlMode value: MX1 to
 * BEGINNER, MX2 to INTERMEDIATE and MX2PLUS to ADVANCED.
 */
package com.rallatec.smartdrive

import com.rallatec.smartdrive.hardware.PushTrackerPacketControlMode

enum class SmartDriveControlMode {
    MX1,
    MX2,
    MX2PLUS;

    val packetControlMode: PushTrackerPacketControlMode get() {
        return when (this) {
            MX1 -> PushTrackerPacketControlMode.BEGINNER
            MX2 -> PushTrackerPacketControlMode.INTERMEDIATE
            MX2PLUS -> PushTrackerPacketControlMode.ADVANCED
        }
    }
}
