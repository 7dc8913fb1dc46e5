/*
 * Holds a timestamp, the most recent error type and six error counters, and converts this record
 * to other forms. For Parcel support, writeToParcel writes the date as epoch milliseconds followed
 * by seven ints, and CREATOR reads them back in the same order. getErrorInfoPacket splits the date
 * into calendar fields in the default time zone, and bleEvent wraps that packet in a BLEEvent
 * marked BluetoothState.ON.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable
import com.rallatec.smartdrive.hardware.BLEEvent
import com.rallatec.smartdrive.hardware.BluetoothState
import com.rallatec.smartdrive.hardware.ErrorInfoPacket
import org.joda.time.DateTime
import java.util.Date

data class ErrorInfo(
        val date: Date,
        var mostRecentErrorType: Int = 0,
        var numBatteryVoltageErrors: Int = 0,
        var numOverCurrentErrors: Int = 0,
        var numMotorPhaseErrors: Int = 0,
        var numGyroRangeErrors: Int = 0,
        var numOverTemperatureErrors: Int = 0,
        var numBLEDisconnectErrors: Int = 0) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ErrorInfo> = object : Parcelable.Creator<ErrorInfo> {
            // The seven ints fill the constructor by position, so their order decides which
            // counter each value ends up in.
            override fun createFromParcel(source: Parcel): ErrorInfo =
                    ErrorInfo(Date(source.readLong()), source.readInt(), source.readInt(), source.readInt(),
                            source.readInt(), source.readInt(), source.readInt(), source.readInt())

            override fun newArray(size: Int): Array<ErrorInfo?> = arrayOfNulls(size)
        }
    }

    // Field order must match CREATOR.createFromParcel
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null destination writes nothing instead of failing.
        dest?.let {
            it.writeLong(date.time)
            it.writeInt(mostRecentErrorType)
            it.writeInt(numBatteryVoltageErrors)
            it.writeInt(numOverCurrentErrors)
            it.writeInt(numMotorPhaseErrors)
            it.writeInt(numGyroRangeErrors)
            it.writeInt(numOverTemperatureErrors)
            it.writeInt(numBLEDisconnectErrors)
        }
    }

    override fun describeContents(): Int = 0

    fun getErrorInfoPacket(): ErrorInfoPacket {
        // Joda months are 1-based, so a March date gives monthOfYear 3; milliseconds are not
        // carried into the packet.
        with(DateTime(this.date)) {
            return ErrorInfoPacket(
                    year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute,
                    mostRecentErrorType,
                    numBatteryVoltageErrors, numOverCurrentErrors, numMotorPhaseErrors,
                    numGyroRangeErrors, numOverTemperatureErrors, numBLEDisconnectErrors
            )
        }
    }

    /**
     * Builds a new packet and event on every access.
     */
    val bleEvent: BLEEvent get() {
        return BLEEvent(BluetoothState.ON, getErrorInfoPacket())
    }
}
