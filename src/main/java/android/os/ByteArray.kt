/*
 * Converts byte arrays to uppercase hex strings and back, two characters per byte, with the high
 * nibble first.
 */
package android.os

/**
 * Gets a human readable string of the ByteArray
 */
private val HEX_CHARS_ARRAY = "0123456789ABCDEF".toCharArray()
/**
 * A string form of the digits, so that indexOf can map a character back to its nibble value.
 */
private val HEX_CHARS = "0123456789ABCDEF"

fun ByteArray.toHex() : String {
    val result = StringBuffer()

    forEach {
        val octet = it.toInt()
        // Negative bytes are sign-extended, but the mask keeps only bits 4 to 7, so -1 gives
        // indices 15 and 15, "FF".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS_ARRAY[firstIndex])
        result.append(HEX_CHARS_ARRAY[secondIndex])
    }

    return result.toString()
}

fun String.hexStringToByteArray() : ByteArray {
    val result = ByteArray(length / 2)

    (0 until length step 2).forEach {
        val firstIndex = HEX_CHARS.indexOf(this[it]);
        val secondIndex = HEX_CHARS.indexOf(this[it + 1]);

        // "A5" gives 10 shl 4 or 5 = 165, stored as byte -91 at index it/2.
        val octet = (firstIndex.shl(4)).or(secondIndex)
        result.set(it.shr(1), octet.toByte())
    }

    return result
}
