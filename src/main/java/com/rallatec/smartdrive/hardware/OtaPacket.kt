package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

/**
 * One chunk of a firmware image: every byte after the type byte is firmware.
 */
class OtaPacket(val data: ByteArray) : PushTrackerPacket(PushTrackerPacketType.OTA) {
    override fun addBytes(writeStream: NkDataWriteStream) {
        writeStream.writeByteArray(data)
    }

    companion object {
        fun packetFromStream(stream: NkDataReadStream): PushTrackerPacket? {
            return OtaPacket(stream.remainingData())
        }
    }
}
