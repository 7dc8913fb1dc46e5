/*
 * Carries a firmware update flow's state through an Android Parcel, so it can be kept in saved
 * instance state and rebuilt. writeToParcel and CREATOR must agree on one order: the three flags
 * as a single boolean array, then the device list, then the current device.
 */
package com.rallatec.smartdrive.hardware

import android.os.Parcel
import android.os.Parcelable

/**
 * Where a firmware update flow stands: the devices still to update and the one being updated.
 */
data class FirmwareUpdateState(var running: Boolean,
                               var forceUpdate: Boolean,
                               var useAlternateText: Boolean,
                               var devices: ArrayList<PushTrackerPacketOtaType>,
                               var currentDevice: PushTrackerPacketOtaType) : Parcelable {

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null dest writes nothing.
        dest?.apply {
            // Packed in the order running, forceUpdate, useAlternateText; createFromParcel reads
            // indexes 0, 1 and 2 in that same order.
            writeBooleanArray(booleanArrayOf(running, forceUpdate, useAlternateText))
            writeTypedList(devices)
            // Written last and without a class name, so the reader calls
            // PushTrackerPacketOtaType.CREATOR directly after the list.
            currentDevice.writeToParcel(this, flags)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<FirmwareUpdateState> {
            override fun createFromParcel(source: Parcel): FirmwareUpdateState {
                // The !! throws if the parcel holds a null array at this position.
                val flags = source.createBooleanArray()!!
                val devices = ArrayList<PushTrackerPacketOtaType>()
                source.readTypedList(devices, PushTrackerPacketOtaType.CREATOR)
                return FirmwareUpdateState(flags[0], flags[1], flags[2], devices,
                        PushTrackerPacketOtaType.CREATOR.createFromParcel(source))
            }

            override fun newArray(size: Int): Array<FirmwareUpdateState?> = arrayOfNulls(size)
        }
    }
}
