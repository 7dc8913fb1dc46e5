/*
 * Names the device an over-the-air update targets and passes that choice between Android
 * components as a Parcelable. writeToParcel writes 0, 1 or 2, and CREATOR reads that integer back.
 * typeForPosition maps an index to a constant by declaration order.
 */
package com.rallatec.smartdrive.hardware

import android.os.Parcel
import android.os.Parcelable

enum class PushTrackerPacketOtaType(): Parcelable {
    SMARTDRIVE,
    SMARTDRIVE_BLUETOOTH,
    PUSH_TRACKER,
    ;

    companion object {
        val values = values()

        @JvmField public val CREATOR = object : Parcelable.Creator<PushTrackerPacketOtaType> {
            override fun createFromParcel(source: Parcel): PushTrackerPacketOtaType {
                 // Any integer other than 0 or 1 decodes as PUSH_TRACKER.
                 return when (source.readInt()) {
                     0 -> SMARTDRIVE
                     1 -> SMARTDRIVE_BLUETOOTH
                     else -> PUSH_TRACKER
                 }
            }

            override fun newArray(size: Int): Array<PushTrackerPacketOtaType?> = arrayOfNulls(size)
        }

        fun typeForPosition(position: Int): PushTrackerPacketOtaType? {
            // An index past the last constant gives null; with three constants, 3 gives null.
            return if (position > values.size - 1) null
            else values[position]
        }
    }

    override fun describeContents(): Int { return 0; }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        when (this) {
            SMARTDRIVE -> dest?.writeInt(0)
            SMARTDRIVE_BLUETOOTH -> dest?.writeInt(1)
            PUSH_TRACKER -> dest?.writeInt(2)
        }
    }
}
