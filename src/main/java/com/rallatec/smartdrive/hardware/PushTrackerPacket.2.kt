package com.rallatec.smartdrive.hardware

/**
 * Takes a bitfield in a single byte to be split up into two separate nibbles.
 */
fun unpackVersionByte(b: Byte): Pair<Int, Int> {
    val valu = b.toInt()
    // Masking after the shift drops sign extension: byte 0xA3 gives major 10, minor 3.
    val major = (valu shr 4) and 0xf
    val minor = valu and 0xf

    return Pair(major, minor)
}

/**
 * Inverse of unpackVersionByte, e.g. major 1 and minor 2 pack to 0x12.
 */
fun packVersionByte(majorVersion: Int, minorVersion: Int): Byte = ((majorVersion shl 4) or minorVersion).toByte()
