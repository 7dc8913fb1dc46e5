/*
 * Drains the iterator's remaining bytes into an array; empty if none remain.
 */
package com.rallatec.smartdrive.extensions

import kotlin.collections.ByteIterator

fun ByteIterator.rest(): ByteArray {
    val restBytes = ArrayList<Byte>()
    while (hasNext()) {
        restBytes += nextByte()
    }
    return restBytes.toByteArray()
}
