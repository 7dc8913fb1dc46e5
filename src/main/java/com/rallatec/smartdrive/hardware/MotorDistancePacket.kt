package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

class MotorDistancePacket(var motorDistanceInTicks: Long = 0) : DataPacket(PushTrackerPacketDataType.MOTOR_DISTANCE) {

    /**
     * The tick count is one 8-byte value after the subtype byte.
     */
    constructor(stream: NkDataReadStream) : this(stream.readLong())

    override fun addBytes(writeStream: NkDataWriteStream) {
        super.addBytes(writeStream)
        writeStream.writeLong(motorDistanceInTicks)
    }
}
