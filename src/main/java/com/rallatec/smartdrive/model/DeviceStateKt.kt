@file:JvmName("DeviceStateKt")

package com.rallatec.smartdrive.model

import com.rallatec.smartdrive.getSmartDriveControlMode
import com.rallatec.smartdrive.getSmartDriveUnitMode
import com.rallatec.smartdrive.hardware.SetSettingsPacket
import kotlin.math.roundToInt

/**
 * Extension to translate the config packet to a device state model object.
 */
val SetSettingsPacket.deviceState: DeviceState
    get() {
        // Inverse of setSettingsPacket: 0.5f becomes 50. Rounded, so float error such as
        // 0.53f × 100 = 52.999996 still gives back 53.
        return DeviceState(
            (acceleration * 100).roundToInt(),
            controlMode.getSmartDriveControlMode(),
            units.getSmartDriveUnitMode(),
            ezMode,
            (maxSpeed * 100).roundToInt(),
            (tapSensitivity * 100).roundToInt()
        )
    }
