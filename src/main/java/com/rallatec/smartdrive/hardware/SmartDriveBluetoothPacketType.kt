/*
 * Names the three kinds of packet SmartDriveBluetoothDataPacket can encode.
 */
package com.rallatec.smartdrive.hardware

enum class SmartDriveBluetoothPacketType {
    START_OTA,
    STOP_OTA,
    OTA_DATA,
}
