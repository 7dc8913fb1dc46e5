/*
 * Reads typed values in sequence from a byte array. Each read takes the next bytes at offset and
 * advances it, and multi-byte values are decoded in the stream's endianness, which is big-endian
 * unless given.
 */
package com.rallatec.smartdrive.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

class NkDataReadStream(var data: ByteArray, var endianness: ByteOrder = ByteOrder.BIG_ENDIAN) {
    var offset = 0
    /**
     * Copies size bytes from offset; a size of 0 gives an empty array, and asking for more bytes
     * than remain throws IndexOutOfBoundsException before offset moves.
     */
    private fun readData(size: Int): ByteArray {
        val subData = data.slice(offset..offset+size-1)
        offset += size
        return subData.toByteArray()
    }

    val isAtEnd: Boolean
        get() {
            return offset >= data.size
        }

    fun remainingData(): ByteArray {
        return data.slice(offset..data.size-1).toByteArray()
    }

    fun readByte(): Byte {
        return readData(1).first()
    }

    fun readUInt8(): Int {
        return ByteUtils.convertByteToUInt8(readData(1)[0])
    }

    fun readUInt16(): Int {
        return ByteUtils.convertBytesToUInt16(readData(2), endianness)
    }

    fun readLong(): Long {
        val bb = ByteBuffer.wrap(readData(8))
        return bb.order(endianness).long
    }

    fun readFloat(): Float {
        val bb = ByteBuffer.wrap(readData(4))
        return bb.order(endianness).float
    }
}
