@file:JvmName("DeviceStateKt")

package com.rallatec.smartdrive.model

import com.rallatec.smartdrive.getSmartDriveControlMode
import com.rallatec.smartdrive.getSmartDriveUnitMode
import com.rallatec.smartdrive.hardware.SetSettingsPacket

/**
 * Extension to translate the config packet to a device state model object.
 */
val SetSettingsPacket.deviceState: DeviceState
    get() {
        // Inverse of setSettingsPacket: 0.5f becomes 50. toInt() truncates rather than rounds, so
        // float error can land one below the original.
        return DeviceState(
            (acceleration * 100).toInt(),
            controlMode.getSmartDriveControlMode(),
            units.getSmartDriveUnitMode(),
            ezMode,
            (maxSpeed * 100).toInt(),
            (tapSensitivity * 100).toInt()
        )
    }
