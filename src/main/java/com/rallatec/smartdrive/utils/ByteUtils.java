/*
 * Static helpers that read signed Java bytes as unsigned integer values.
 */
package com.rallatec.smartdrive.utils;

import java.nio.ByteOrder;

public class ByteUtils {
    public static int convertByteToUInt8(byte input) {
        return input & 0xFF;
    }

    public static int convertBytesToUInt16(byte[] data, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            // Masking with 0xFF stops sign extension, so big-endian bytes 0x01,0xFF give 511.
            return (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        } else {
            return (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
        }
    }
}
