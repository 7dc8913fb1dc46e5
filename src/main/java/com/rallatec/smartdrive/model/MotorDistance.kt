/*
 * Wraps a motor distance packet so it can cross a Parcel as just its tick count and be turned back
 * into a Bluetooth event.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable
import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.BluetoothState
import com.rallatec.smartdrive.hardware.MotorDistancePacket

data class MotorDistance(val motorDistance: MotorDistancePacket) : Parcelable {

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            // Only the tick count is written; createFromParcel rebuilds the packet from that
            // single long.
            writeLong(motorDistance.motorDistanceInTicks)
        }
    }

    override fun describeContents() = 0

    /**
     * Builds a new event with Bluetooth state ON on every read.
     */
    val bleEvent: BLEEvent
        get() = BLEEvent(BluetoothState.ON, motorDistance)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MotorDistance> {
            override fun createFromParcel(source: Parcel) = MotorDistance(
                    MotorDistancePacket(source.readLong())
            )

            override fun newArray(size: Int): Array<MotorDistance?> = arrayOfNulls(size)
        }
    }
}
