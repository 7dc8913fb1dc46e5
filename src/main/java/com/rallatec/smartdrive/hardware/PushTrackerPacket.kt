package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream
import java.nio.ByteOrder

// base class of all packets passed
// to and from the push tracker
abstract class PushTrackerPacket(var type: PushTrackerPacketType): PushTrackerBinaryPacket {
    override fun isValid(): Boolean {
        return true
    } // isValid

    // construct our byte array from child fields
    override fun toByteArray(): ByteArray {
        // Writing and parsing both use little-endian, so multi-byte fields round-trip.
        val order = ByteOrder.LITTLE_ENDIAN
        val writeStream = NkDataWriteStream(order)
        // The first byte is the type ordinal; packetFromByteArray reads it back by position, so
        // PushTrackerPacketType order is part of the format.
        writeStream.writeByte(type.ordinal.toByte())
        // Subclass fields always follow the type byte.
        addBytes(writeStream)
        return writeStream.toByteArray()
    } // toByteArray

    override fun toString(): String {
        return super.toString() + " type: $type"
    } // toString

    // packets must override this
    abstract fun addBytes(writeStream: NkDataWriteStream)

    companion object {
        // Returns null for an unknown type byte or when the type-specific parser returns null.
        fun packetFromByteArray(bytes: ByteArray): PushTrackerPacket? {
            val order = ByteOrder.LITTLE_ENDIAN
            val readStream = NkDataReadStream(bytes, order)
            val typeId = readStream.readUInt8()
            val packetType = PushTrackerPacketType.typeForPosition(typeId) ?: return null
            when(packetType) {
                PushTrackerPacketType.DATA -> {
                    return DataPacket.packetFromStream(readStream)
                }
                PushTrackerPacketType.COMMAND -> {
                    return CommandPacket.packetFromStream(readStream)
                }
                PushTrackerPacketType.ERROR -> {
                    return ErrorPacket.packetFromStream(readStream)
                }
                PushTrackerPacketType.OTA -> {
                    return OtaPacket.packetFromStream(readStream)
                }
                else -> {
                    // we should never actually get here
                    // fall through
                }
            }

            // Reached only for a known type that has no parser branch above.
            return null
        } // packetFromByteArray
    } // companion
} // PushTrackerPacket

/**
 * Takes a bitfield in a single byte to be split up into two separate nibbles.
 */
fun unpackVersionByte(b: Byte): Pair<Int, Int> {
    val value = b.toInt()
    // Masking after the shift drops sign extension: byte 0xA3 gives major 10, minor 3.
    val major = (value shr 4) and 0xf
    val minor = value and 0xf

    return Pair(major, minor)
}

/**
 * Inverse of unpackVersionByte, e.g. major 1 and minor 2 pack to 0x12.
 */
fun packVersionByte(majorVersion: Int, minorVersion: Int): Byte = ((majorVersion shl 4) or minorVersion).toByte()
