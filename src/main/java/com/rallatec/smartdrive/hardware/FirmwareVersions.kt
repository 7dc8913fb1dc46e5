/*
 * Pairs a device type's current and desired firmware versions, each given as a major and a minor
 * number.
 */
package com.rallatec.smartdrive.hardware

data class FirmwareVersions(val deviceType: PushTrackerPacketOtaType,
                            val currentMajorVersion: Int,
                            val currentMinorVersion: Int,
                            val desiredMajorVersion: Int,
                            val desiredMinorVersion: Int)
