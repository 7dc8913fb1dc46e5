/*
 * Holds one day's push, coast, distance, speed and battery figures and converts them to the
 * DailyInfoPacket and BLEEvent of the hardware layer. The packet is rebuilt from date on each
 * read, split into year, month and day by Joda DateTime in the default time zone. Parcel writing
 * and CREATOR reading share one fixed order: the date as epoch milliseconds, then eight ints in
 * constructor order.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable

import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.BluetoothState
import com.rallatec.smartdrive.hardware.DailyInfoPacket

import java.util.Date

import org.joda.time.DateTime

/**
 * Model for containing the DailyInfoPacket values. Can be converted to a PushTracker packet.
 */
data class DailyInfo(
    val date: Date,
    val pushesWith: Int = 0,
    val pushesWithout: Int = 0,
    val coastWith: Int = 0,
    val coastWithout: Int = 0,
    val distance: Int = 0,
    val speed: Int = 0,
    val ptBattery: Int = 0,
    val sdBattery: Int = 0
) : Parcelable {

    val dailyInfoPacket: DailyInfoPacket
        get() {
            // The time of day is dropped here, and toDailyInfo rebuilds the date at noon, so a
            // round trip keeps the calendar day but not the original time.
            val dateTime = DateTime(date)
            return DailyInfoPacket(
                dateTime.year,
                dateTime.monthOfYear,
                dateTime.dayOfMonth,
                pushesWith,
                pushesWithout,
                coastWith,
                coastWithout,
                distance,
                speed,
                ptBattery,
                sdBattery
            )
        }

    /**
     * Each read builds a new event around a freshly built packet, with the state fixed to ON.
     */
    val bleEvent: BLEEvent
        get() = BLEEvent(
            BluetoothState.ON,
            packet = dailyInfoPacket
        )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.also {
            it.writeLong(date.time)
            it.writeInt(pushesWith)
            it.writeInt(pushesWithout)
            it.writeInt(coastWith)
            it.writeInt(coastWithout)
            it.writeInt(distance)
            it.writeInt(speed)
            it.writeInt(ptBattery)
            it.writeInt(sdBattery)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DailyInfo> {

            // Reads must follow writeToParcel's order exactly: the Date comes back from its epoch
            // milliseconds before the eight counts.
            override fun createFromParcel(source: Parcel): DailyInfo {
                return DailyInfo(
                    Date(source.readLong()),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt()
                )
            }

            override fun newArray(size: Int): Array<DailyInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
