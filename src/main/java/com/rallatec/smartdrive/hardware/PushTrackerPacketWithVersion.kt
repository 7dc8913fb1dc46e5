/*
 * Contract for versioned packets that can say whether they apply to a given OTA target.
 */
package com.rallatec.smartdrive.hardware

interface PushTrackerPacketWithVersion {
    var majorVersion: Int
    var minorVersion: Int

    fun deviceMatches(device: PushTrackerPacketOtaType): Boolean
}
