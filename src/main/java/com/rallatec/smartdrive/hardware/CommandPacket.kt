/*
 * Models a PushTracker COMMAND packet identified by a command subtype. Encoding writes the subtype
 * as a single byte, its enum ordinal. Decoding reads one unsigned byte from the stream's current
 * position, maps it to a PushTrackerPacketCommandType, and passes the same stream to
 * SetSettingsPacket or OtaReadyPacket so they read their own payload.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

open class CommandPacket(var subtype: PushTrackerPacketCommandType): PushTrackerPacket(PushTrackerPacketType.COMMAND) {
    override fun addBytes(writeStream: NkDataWriteStream) {
        // The ordinal is the wire value, so reordering PushTrackerPacketCommandType changes the
        // bytes sent and their decoding.
        writeStream.writeByte(subtype.ordinal.toByte())
    }

    override fun toString(): String {
        return super.toString() + " subtype: $subtype"
    }

    companion object {
        fun packetFromStream(stream: NkDataReadStream): CommandPacket? {

            var packet: CommandPacket? = null

            val packetType = PushTrackerPacketCommandType.typeForPosition(stream.readUInt8())

            // If the byte maps to no type, packet stays null and null is returned.
            packetType?.let {
                when (packetType) {
                    // These six subtypes leave packet null, so decoding them returns null; any
                    // subtype not listed becomes a bare CommandPacket with no payload read.
                    PushTrackerPacketCommandType.SET_ACCELERATION -> {}
                    PushTrackerPacketCommandType.SET_MAX_SPEED -> {}
                    PushTrackerPacketCommandType.SET_CONTROL_MODE -> {}
                    PushTrackerPacketCommandType.SET_TIME -> {}
                    PushTrackerPacketCommandType.START_OTA -> {}
                    PushTrackerPacketCommandType.STOP_OTA -> {}
                    PushTrackerPacketCommandType.SET_SETTINGS -> {
                        packet = SetSettingsPacket.packetFromStream(stream)
                    }
                    PushTrackerPacketCommandType.OTA_READY -> {
                        packet = OtaReadyPacket.packetFromStream(stream)
                    }
                    else -> {
                        packet = CommandPacket(packetType)
                    }
                }
            }

            return packet
        }
    }
}
