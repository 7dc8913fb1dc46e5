/*
 * Carries an OTA_READY command naming which device is being updated, written and read as that
 * device type's ordinal in one byte.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

class OtaReadyPacket(var otaType: PushTrackerPacketOtaType): CommandPacket(PushTrackerPacketCommandType.OTA_READY) {
    override fun addBytes(writeStream: NkDataWriteStream) {
        super.addBytes(writeStream)
        // The ordinal follows the parent's bytes, so reordering the OTA type enum changes the
        // value sent.
        writeStream.writeByte(otaType.ordinal.toByte())
    }

    companion object {
        fun packetFromStream(stream: NkDataReadStream): OtaReadyPacket? {
            val otaType = PushTrackerPacketOtaType.typeForPosition(stream.readUInt8())
            // An unrecognised type byte yields null instead of a packet.
            otaType?.let { return OtaReadyPacket(it) } ?: run {
                return null
            }
        }
    }
}
