/*
 * Holds SmartDrive configuration settings and turns them into the SetSettingsPacket carried by a
 * BLEEvent. Acceleration, max speed and tap sensitivity are kept as whole percentages and divided
 * by 100 into floats for the packet, and the deviceState extension reverses this with rounding.
 * Parcel writing and CREATOR reading share one order, with the enum modes stored as int codes.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable

import com.rallatec.smartdrive.SmartDriveControlMode
import com.rallatec.smartdrive.SmartDriveUnitMode
import com.rallatec.smartdrive.extensions.readBoolean
import com.rallatec.smartdrive.extensions.writeBoolean
import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.BluetoothState
import com.rallatec.smartdrive.hardware.SetSettingsPacket

/**
 * Model to encapsulate the config packet settings.
 */
data class DeviceState(
    val accelerationMode: Int,
    val controlMode: SmartDriveControlMode,
    val unitMode: SmartDriveUnitMode,
    val ezMode: Boolean,
    val maxSpeedMode: Int,
    val tapSensitivityMode: Int
) : Parcelable {
    
    val setSettingsPacket: SetSettingsPacket
        get() {
            // The percentages are passed in the order tap sensitivity, acceleration, max speed,
            // not constructor order; for example, an accelerationMode of 75 becomes 0.75f.
            return SetSettingsPacket(
                controlMode.packetControlMode,
                unitMode.packetUnitMode,
                ezMode,
                tapSensitivityMode.toFloat() / 100,
                accelerationMode.toFloat() / 100,
                maxSpeedMode.toFloat() / 100
            )
        }

    val bleEvent: BLEEvent
        get() = BLEEvent(
            BluetoothState.ON,
            packet = setSettingsPacket
        )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // With a null dest, every write is skipped.
        dest?.writeInt(accelerationMode)
        // Control mode codes 0, 1 and 2 must match the when in createFromParcel, where any other
        // code decodes as MX2PLUS.
        dest?.writeInt(
            when (controlMode) {
                SmartDriveControlMode.MX1 -> 0
                SmartDriveControlMode.MX2 -> 1
                SmartDriveControlMode.MX2PLUS -> 2
            }
        )
        // Units: 0 is KILOMETERS and 1 is MILES; on read, anything but 0 becomes MILES.
        dest?.writeInt(
            when (unitMode) {
                SmartDriveUnitMode.KILOMETERS -> 0
                SmartDriveUnitMode.MILES -> 1
            }
        )
        // ezMode sits between the ints, so this field order must match the reads in
        // createFromParcel exactly.
        dest?.writeBoolean(ezMode)
        dest?.writeInt(maxSpeedMode)
        dest?.writeInt(tapSensitivityMode)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DeviceState> {

            override fun createFromParcel(source: Parcel): DeviceState {
                return DeviceState(
                    source.readInt(),
                    when (source.readInt()) {
                        0 -> SmartDriveControlMode.MX1
                        1 -> SmartDriveControlMode.MX2
                        else -> SmartDriveControlMode.MX2PLUS
                    },
                    when (source.readInt()) {
                        0 -> SmartDriveUnitMode.KILOMETERS
                        else -> SmartDriveUnitMode.MILES
                    },
                    source.readBoolean(),
                    source.readInt(),
                    source.readInt()
                )
            }

            override fun newArray(size: Int): Array<DeviceState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
