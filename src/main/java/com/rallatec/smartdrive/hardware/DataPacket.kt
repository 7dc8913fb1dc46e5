/*
 * Models a PushTracker DATA packet by its subtype and decodes incoming data packets into
 * subtype-specific classes. Encoding writes only the subtype ordinal as one byte. Decoding reads
 * one unsigned byte, maps it to a PushTrackerPacketDataType and hands the same stream onward, so
 * the chosen class reads its payload starting right after that byte.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

open class DataPacket(var subtype: PushTrackerPacketDataType): PushTrackerPacket(PushTrackerPacketType.DATA) {

    override fun addBytes(writeStream: NkDataWriteStream) {
        writeStream.writeByte(subtype.ordinal.toByte())
    }

    override fun toString(): String {
        return super.toString() + " subtype: $subtype"
    }

    companion object {
        fun packetFromStream(stream: NkDataReadStream): DataPacket? {

            var packet: DataPacket? = null

            val packetType = PushTrackerPacketDataType.typeForPosition(stream.readUInt8())

            packetType?.let {
                // Every branch but READY consumes further bytes from the shared stream, so the
                // stream must hold that subtype's full payload.
                when (packetType) {
                    PushTrackerPacketDataType.MOTOR_DISTANCE -> {
                        packet = MotorDistancePacket(stream)
                    }
                    PushTrackerPacketDataType.VERSION_INFO -> {
                        packet = VersionInfoPacket(stream)
                    }
                    PushTrackerPacketDataType.DAILY_INFO -> {
                        packet = DailyInfoPacket(stream)
                    }
                    PushTrackerPacketDataType.JOURNEY_INFO -> {
                        packet = JourneyInfoPacket(stream)
                    }
                    PushTrackerPacketDataType.MOTOR_INFO -> {
                        packet = MotorInfoPacket(stream)
                    }
                    PushTrackerPacketDataType.DEVICE_INFO -> {
                        packet = DeviceInfoPacket.packetFromStream(stream)
                    }
                    // READY carries no payload, so nothing more is read from the stream.
                    PushTrackerPacketDataType.READY -> {
                        packet = DataPacket(PushTrackerPacketDataType.READY)
                    }
                    PushTrackerPacketDataType.ERROR_INFO -> {
                        packet = ErrorInfoPacket(stream)
                    }
                    else -> {}
                }
            }

            return packet
        }
    }
}
