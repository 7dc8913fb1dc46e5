package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

/**
 * distance and speed are in tenths (of miles and miles per hour), as JourneyInfoKt reads them.
 */
class JourneyInfoPacket(
    var pushes: Int = 0,
    var distance: Int = 0,
    var speed: Int = 0
) : DataPacket(PushTrackerPacketDataType.JOURNEY_INFO) {

    /**
     * Three 2-byte values in the order pushes, distance, speed; addBytes writes the same order.
     */
    constructor(stream: NkDataReadStream) : this(stream.readUInt16(), stream.readUInt16(), stream.readUInt16())

    override fun addBytes(writeStream: NkDataWriteStream) {
        super.addBytes(writeStream)
        writeStream.writeUInt16(pushes)
        writeStream.writeUInt16(distance)
        writeStream.writeUInt16(speed)
    }
}
