package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream

/**
 * The app does not decode the motor info; it keeps the bytes after the subtype as they came.
 */
class MotorInfoPacket(stream: NkDataReadStream) : DataPacket(PushTrackerPacketDataType.MOTOR_INFO) {
    val payload: ByteArray = stream.remainingData()
}
