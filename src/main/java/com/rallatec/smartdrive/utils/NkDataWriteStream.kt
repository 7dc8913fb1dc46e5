/*
 * Builds a byte array by appending typed values to a growing list, encoding multi-byte values in
 * the chosen endianness (big-endian by default) in the layout NkDataReadStream reads.
 */
package com.rallatec.smartdrive.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

class NkDataWriteStream(var endianness: ByteOrder = ByteOrder.BIG_ENDIAN) {
    var data = ArrayList<Byte>()

    fun toByteArray(): ByteArray {
        return data.toByteArray()
    }

    fun writeByteArray(bytes: ByteArray) {
        data.addAll(bytes.toTypedArray())
    }

    fun writeByte(b: Byte) {
        data.add(b)
    }

    /**
     * Only the low 8 bits are kept: 255 and -1 both become 0xFF.
     */
    fun writeUInt8(value: Int) {
        data.add(value.toByte())
    }

    /**
     * Keeps the low 16 bits, so 0x1234 is written as 0x12 0x34 big-endian or 0x34 0x12
     * little-endian.
     */
    fun writeUInt16(value: Int) {
        val byteWrapper = ByteBuffer.allocate(2)
        byteWrapper.order(endianness).putShort(value.toShort())
        data.addAll(byteWrapper.array().toList())
    }

    fun writeLong(value: Long) {
        val byteWrapper = ByteBuffer.allocate(8)
        byteWrapper.order(endianness).putLong(value)
        data.addAll(byteWrapper.array().toList())
    }

    fun writeFloat(value: Float) {
        val byteWrapper = ByteBuffer.allocate(4)
        byteWrapper.order(endianness).putFloat(value)
        data.addAll(byteWrapper.array().toList())
    }
}
