/*
 * Copies the buffer's remaining bytes into an array, leaving position at limit.
 */
package com.rallatec.smartdrive.extensions

import java.nio.ByteBuffer

fun ByteBuffer.rest(): ByteArray {
    val restBytes = ArrayList<Byte>()
    while (remaining() > 0) {
        restBytes += get()
    }
    return restBytes.toByteArray()
}
