/*
 * Command packet that starts an OTA update. The parent writes the START_OTA command bytes first,
 * then one byte gives the OTA type by its enum ordinal.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

class StartOtaPacket : CommandPacket {
    constructor(otaType: PushTrackerPacketOtaType) : super(PushTrackerPacketCommandType.START_OTA) {
        this.otaType = otaType
    }

    constructor(otaType: PushTrackerPacketOtaType, stream: NkDataReadStream) : this(otaType) {
        this.otaType = otaType
    }

    var otaType : PushTrackerPacketOtaType

    override fun addBytes(writeStream: NkDataWriteStream) {
        super.addBytes(writeStream)
        // The ordinal ties the wire value to declaration order, so reordering
        // PushTrackerPacketOtaType changes the bytes sent.
        writeStream.writeByte(otaType.ordinal.toByte())
    }
}
