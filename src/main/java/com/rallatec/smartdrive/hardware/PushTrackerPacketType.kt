/*
 * Lists packet categories. typeForPosition turns an index into a category by declaration order and
 * gives null past the end.
 */
package com.rallatec.smartdrive.hardware

enum class PushTrackerPacketType {
    NONE,
    DATA,
    COMMAND,
    ERROR,
    OTA,
    ;

    companion object {
        val values = values()

        fun typeForPosition(position: Int): PushTrackerPacketType? {
            return if (position > values.size - 1) null
            else values[position]
        }
    }
}
