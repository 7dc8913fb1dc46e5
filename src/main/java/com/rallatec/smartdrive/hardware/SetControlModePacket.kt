/*
 * Command packet that writes the control mode's ordinal as a single byte after the bytes the base
 * CommandPacket writes.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataWriteStream

class SetControlModePacket(val controlMode: PushTrackerPacketControlMode): CommandPacket(PushTrackerPacketCommandType.SET_CONTROL_MODE) {
    override fun addBytes(writeStream: NkDataWriteStream) {
        super.addBytes(writeStream)
        writeStream.writeByte(controlMode.ordinal.toByte())
    }
}
