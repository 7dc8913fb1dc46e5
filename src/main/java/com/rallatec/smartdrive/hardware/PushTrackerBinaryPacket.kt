package com.rallatec.smartdrive.hardware

// all packets passed to and from the push tracker
// conform to this interface
interface PushTrackerBinaryPacket {
    /**
     * PushTrackerPacket always answers true unless a subclass overrides it.
     */
    fun isValid(): Boolean

    // convert this packet to a data object
    fun toByteArray(): ByteArray
}
