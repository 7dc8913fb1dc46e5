/*
 * Carries one float progress value through a Parcel, written and read as a single float.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable

data class OtaProgress(val progress: Float) : Parcelable {

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeFloat(progress)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OtaProgress> {
            // Must read exactly the one float that writeToParcel writes.
            override fun createFromParcel(source: Parcel) = OtaProgress(
                    source.readFloat()
            )

            override fun newArray(size: Int): Array<OtaProgress?> = arrayOfNulls(size)
        }
    }
}
