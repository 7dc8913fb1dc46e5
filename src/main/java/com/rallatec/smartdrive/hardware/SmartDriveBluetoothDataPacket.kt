/*
 * Builds the byte payload for a SmartDrive Bluetooth packet. START_OTA and STOP_OTA each become
 * one fixed command byte, while OTA_DATA carries the caller's data bytes. isValid always reports
 * true, so the payload is never checked.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataWriteStream
import java.nio.ByteOrder

class SmartDriveBluetoothDataPacket(
    val packetType: SmartDriveBluetoothPacketType,
    val data: ByteArray? = null,
) : PushTrackerBinaryPacket {
    override fun isValid() = true
    override fun toByteArray(): ByteArray {

        val writer = NkDataWriteStream(ByteOrder.LITTLE_ENDIAN)

        when (packetType) {
            SmartDriveBluetoothPacketType.START_OTA -> {
                writer.writeUInt8(6)
            }
            SmartDriveBluetoothPacketType.STOP_OTA -> {
                writer.writeUInt8(3)
            }
            SmartDriveBluetoothPacketType.OTA_DATA -> {
                // With null data nothing is written, so the OTA_DATA packet is empty.
                data?.let { writer.writeByteArray(it) }
            }
        }
        return writer.toByteArray()
    }
}
