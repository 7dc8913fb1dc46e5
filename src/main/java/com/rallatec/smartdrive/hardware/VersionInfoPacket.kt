/*
 * Carries the firmware versions of the PushTracker, the SmartDrive and the SmartDrive Bluetooth
 * unit as a VERSION_INFO data packet. Reading takes three bytes in that order and unpacks each
 * into a major and minor pair. Writing packs each pair back into one byte, after the parent's
 * bytes and in the same order.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

class VersionInfoPacket(
    var pushTrackerMajor : Int = 0,
    var pushTrackerMinor : Int = 0,
    var smartDriveMajor : Int = 0,
    var smartDriveMinor : Int = 0,
    var smartDriveBluetoothMajor : Int = 0,
    var smartDriveBluetoothMinor : Int = 0,
) : DataPacket(PushTrackerPacketDataType.VERSION_INFO) {

    /**
     * Fields start at zero and are then overwritten, so the stream must hold three more bytes.
     */
    constructor(stream: NkDataReadStream) : this(0, 0, 0, 0, 0, 0) {
        val pt = unpackVersionByte(stream.readByte())
        this.pushTrackerMajor = pt.first
        this.pushTrackerMinor = pt.second

        val sd = unpackVersionByte(stream.readByte())
        this.smartDriveMajor = sd.first
        this.smartDriveMinor = sd.second

        val sdb = unpackVersionByte(stream.readByte())
        this.smartDriveBluetoothMajor = sdb.first
        this.smartDriveBluetoothMinor = sdb.second
    }

    override fun addBytes(writeStream: NkDataWriteStream) {
        // The parent's bytes come first and the three version bytes follow them.
        super.addBytes(writeStream)

        // Major and minor versions are packed in one byte.
        writeStream.writeByte(packVersionByte(pushTrackerMajor, pushTrackerMinor))
        // This order must match the constructor's reads so that a packet survives a write and read
        // round trip.
        writeStream.writeByte(packVersionByte(smartDriveMajor, smartDriveMinor))
        writeStream.writeByte(packVersionByte(smartDriveBluetoothMajor, smartDriveBluetoothMinor))
    }
}
