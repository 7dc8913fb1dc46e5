/*
 * Names three reporting periods and parcels each as the integer code from toInt, read back through
 * fromInt.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable

enum class TimeFrame : Parcelable {
    Year, Month, Week;

    fun toInt(): Int = when (this) {
        Year -> 0
        Month -> 1
        Week -> 2
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeInt(this@TimeFrame.toInt())
        }
    }

    companion object {
        /**
         * Codes other than 0 and 1, including negatives and anything above 2, decode as Week
         * rather than failing.
         */
        fun fromInt(value: Int) = when (value) {
            0 -> Year
            1 -> Month
            else -> Week
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TimeFrame> {
            override fun createFromParcel(source: Parcel) = fromInt(source.readInt())
            override fun newArray(size: Int): Array<TimeFrame?> = arrayOfNulls(size)
        }
    }
}
