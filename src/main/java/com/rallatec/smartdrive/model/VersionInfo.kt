/*
 * Wraps a version info packet of six integer version numbers so it can pass through a Parcel and
 * be turned back into a Bluetooth event.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable
import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.BluetoothState
import com.rallatec.smartdrive.hardware.VersionInfoPacket

data class VersionInfo(val versionInfo: VersionInfoPacket) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            // Written as push tracker, smart drive, then smart drive Bluetooth, major before
            // minor; createFromParcel reads them back in this order by position, so the packet
            // constructor's parameter order must match.
            versionInfo.apply {
                writeInt(pushTrackerMajor)
                writeInt(pushTrackerMinor)
                writeInt(smartDriveMajor)
                writeInt(smartDriveMinor)
                writeInt(smartDriveBluetoothMajor)
                writeInt(smartDriveBluetoothMinor)
            }
        }
    }

    /**
     * Builds a new event with Bluetooth state ON on every read.
     */
    val bleEvent: BLEEvent
        get() = BLEEvent(BluetoothState.ON, versionInfo);

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VersionInfo> {
            override fun createFromParcel(source: Parcel) =
                    VersionInfo(VersionInfoPacket(
                            source.readInt(),
                            source.readInt(),
                            source.readInt(),
                            source.readInt(),
                            source.readInt(),
                            source.readInt()
                    ))

            override fun newArray(size: Int): Array<VersionInfo?> = arrayOfNulls(size)
        }
    }
}
