/*
 * Holds the live totals of pushes, distance in miles and speed in miles per hour, which can be
 * changed in place because they are vars. It can be passed through a Parcel and turned into a
 * JourneyInfoPacket or a BLEEvent.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable
import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.BluetoothState
import com.rallatec.smartdrive.hardware.JourneyInfoPacket

data class JourneyInfo (
        var pushes: Int = 0,
        var distanceInMiles: Double,
        var speedInMilesPerHour: Double
) : Parcelable{

    /**
     * The write order must match the read order in createFromParcel, and a null dest writes
     * nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeInt(pushes)
            writeDouble(distanceInMiles)
            writeDouble(speedInMilesPerHour)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JourneyInfo> = object : Parcelable.Creator<JourneyInfo> {
            override fun createFromParcel(source: Parcel): JourneyInfo {
                return JourneyInfo(source.readInt(), source.readDouble(), source.readDouble())
            }

            override fun newArray(size: Int): Array<JourneyInfo?> = arrayOfNulls(size)

        }
    }

    fun getJourneyInfoPacket(): JourneyInfoPacket {
        // Scales to whole tenths and truncates toward zero, so 2.57 miles becomes 25.
        return JourneyInfoPacket(pushes, (distanceInMiles * 10).toInt(), (speedInMilesPerHour * 10).toInt())
    }

    val bleEvent: BLEEvent get() {
        return BLEEvent(BluetoothState.ON, getJourneyInfoPacket())
    }

}
