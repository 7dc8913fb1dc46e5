/*
 * Pairs a Date with a Double and makes it Parcelable: the date is written as epoch milliseconds
 * followed by the value, and CREATOR reads them back in that same order.
 */
package com.rallatec.smartdrive.view_model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import kotlin.jvm.JvmField

class DataPoint(val date: Date, val value: Double) : Parcelable {
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null destination writes nothing.
        if (dest != null) {
            dest.writeLong(date.time)
            dest.writeDouble(value)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<DataPoint> {
            override fun createFromParcel(source: Parcel): DataPoint {
                return DataPoint(Date(source.readLong()), source.readDouble())
            }

            override fun newArray(size: Int): Array<DataPoint?> {
                return arrayOfNulls(size)
            }
        }
    }
}
