/*
 * Reduces the hardware BluetoothState to a three-valued connection status that can be passed
 * through a Parcel. Each constant is written as a single int code and read back by CREATOR, so the
 * codes in writeToParcel and createFromParcel must stay paired.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable

import com.rallatec.smartdrive.hardware.BluetoothState

enum class ConnectionState : Parcelable {
    OFF,
    ON,
    UNSUPPORTED;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(
            when (this) {
                OFF -> 0
                ON -> 1
                UNSUPPORTED -> 2
            }
        )
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConnectionState> {

            override fun createFromParcel(source: Parcel): ConnectionState {
                // Any code other than 0 or 1, including 2, decodes as UNSUPPORTED, so reading
                // never throws on an unexpected code.
                return when (source.readInt()) {
                    0 -> OFF
                    1 -> ON
                    else -> UNSUPPORTED
                }
            }

            override fun newArray(size: Int): Array<ConnectionState?> {
                return arrayOfNulls(size)
            }
        }

        fun create(state: BluetoothState): ConnectionState {
            return when (state) {
                BluetoothState.ON -> ON
                BluetoothState.OFF -> OFF
                BluetoothState.ADVERTISEMENT_NOT_SUPPORTED -> UNSUPPORTED
            }
        }
    }
}
