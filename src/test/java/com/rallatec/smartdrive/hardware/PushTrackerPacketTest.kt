/*
 * Checks the wristband packet codec: packets are encoded with toByteArray and decoded back through
 * packetFromByteArray, comparing fields or exact bytes. Inputs the decoder refuses fall into two
 * groups: those it answers with null, and those too short for their payload, which throw
 * IndexOutOfBoundsException.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.hardware.PushTrackerPacket.Companion.packetFromByteArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PushTrackerPacketTest {
    @Suppress("UNCHECKED_CAST")
    private fun <T : PushTrackerPacket> roundTrip(packet: T): T = packetFromByteArray(packet.toByteArray()) as T

    /**
     * Takes ints so that values above 127 can be written plainly; toByte keeps the low eight bits,
     * so 255 becomes -1 and 0xA3 becomes -93.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun packetsEncodeAndDecode() {
        // settings and the update's ready reply cross the link in WristbandLinkTest
        assertEquals(PushTrackerPacketCommandType.PAUSE_JOURNEY, roundTrip(CommandPacket(PushTrackerPacketCommandType.PAUSE_JOURNEY)).subtype)
        // The value lies past the 32-bit range, so the check passes only if the distance is
        // carried as a long.
        assertEquals(123456789012L, roundTrip(MotorDistancePacket(123456789012L)).motorDistanceInTicks)
        roundTrip(JourneyInfoPacket(300, 1234, 75)).run { assertEquals(listOf(300, 1234, 75), listOf(pushes, distance, speed)) }
        // The data goes out unchanged behind a single leading byte, 4 here.
        assertArrayEquals(bytes(4, 1, 2, 255), OtaPacket(bytes(1, 2, 255)).toByteArray())
        assertArrayEquals(bytes(1, 2, 255), roundTrip(OtaPacket(bytes(1, 2, 255))).data)
        // version bytes: major in the high nibble, minor in the low one
        val version = VersionInfoPacket(1, 4, 10, 3, 0, 9)
        // The six values fill three bytes after the two leading ones: 1 and 4 pack into 0x14, 10
        // and 3 into 0xA3, and 0 and 9 into 0x09.
        assertArrayEquals(bytes(1, 6, 0x14, 0xA3, 0x09), version.toByteArray())
        roundTrip(version).run {
            assertEquals(listOf(1, 4, 10, 3, 0, 9), listOf(pushTrackerMajor, pushTrackerMinor, smartDriveMajor, smartDriveMinor,
                    smartDriveBluetoothMajor, smartDriveBluetoothMinor))
        }
        // what only the wristband sends
        (packetFromByteArray(bytes(1, 10, 2, 0x15)) as DeviceInfoPacket).run {
            // The last byte, 0x15, splits into major 1 and minor 5 by the same nibble packing, and
            // the device type matches the PushTracker OTA type.
            assertEquals(listOf(PushTrackerPacketDeviceType.PUSH_TRACKER, 1, 5), listOf(device, majorVersion, minorVersion))
            assertTrue(deviceMatches(PushTrackerPacketOtaType.PUSH_TRACKER))
        }
        // Every byte after the two leading ones becomes the payload.
        assertArrayEquals(bytes(7, 8, 9), (packetFromByteArray(bytes(1, 9, 7, 8, 9)) as MotorInfoPacket).payload)
        assertEquals(PushTrackerPacketDataType.READY, (packetFromByteArray(bytes(1, 11)) as DataPacket).subtype)
    }

    @Test
    fun unknownAndShortBytesAreRejected() {
        // unknown type, data subtype and command; NONE and error packets, the start and stop of an update have no decoder
        for (undecoded in listOf(bytes(5), bytes(0), bytes(1, 13), bytes(2, 20), bytes(3, 0),
                StartOtaPacket(PushTrackerPacketOtaType.PUSH_TRACKER).toByteArray(), StopOtaPacket(PushTrackerPacketOtaType.PUSH_TRACKER).toByteArray())) {
            assertNull(packetFromByteArray(undecoded))
        }
        // Each of these is too short for what its leading bytes announce: the empty array and two
        // cut-off payloads. They throw rather than return null, and the link test shows such a
        // write being dropped.
        for (short in listOf(bytes(), bytes(1, 0, 1, 2), bytes(1, 7, 0xE8, 7, 5))) {
            try {
                packetFromByteArray(short)
                // This is an Error and not the caught exception, so it escapes the catch and fails
                // the test if decoding succeeds.
                throw AssertionError("decoded ${short.toList()}")
            } catch (expected: IndexOutOfBoundsException) {
            }
        }
    }
}
