/*
 * Encodes and decodes the settings command. addBytes writes control mode, units, a flags byte and
 * a zero byte as unsigned bytes, then three floats. packetFromStream reads the first two bytes,
 * and the stream constructor reads the rest in the same order. Only the EZ mode flag is kept in
 * the bitmask. matchesDefaults checks the same values that the stream constructor starts from.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream
import com.rallatec.smartdrive.utils.NkDataWriteStream

// 0: control mode, 1: units, 2: settings bitmask, 3: unused (0),
// 4: tap sensitivity, 5: acceleration, 6: max speed

const val SET_SETTINGS_PACKET_EZ_MODE_BIT = 0x1

class SetSettingsPacket(var controlMode: PushTrackerPacketControlMode,
                        var units: PushTrackerPacketUnits,
                        var ezMode: Boolean,
                        var tapSensitivity: Float,
                        var acceleration: Float,
                        var maxSpeed: Float)
    : CommandPacket(PushTrackerPacketCommandType.SET_SETTINGS) {

    override fun addBytes(writeStream: NkDataWriteStream) {
        super.addBytes(writeStream)
        writeStream.writeUInt8(controlMode.ordinal)
        writeStream.writeUInt8(units.ordinal)
        writeStream.writeUInt8(settingsFlagsBitmask())
        writeStream.writeUInt8(0)

        writeStream.writeFloat(tapSensitivity)
        writeStream.writeFloat(acceleration)
        writeStream.writeFloat(maxSpeed)
    }

    /**
     * Starts from the defaults, then replaces EZ mode and the three floats with values read from
     * the stream. Control mode and units must already have been read by the caller.
     */
    constructor(controlMode: PushTrackerPacketControlMode,
                units: PushTrackerPacketUnits,
                stream: NkDataReadStream)
            : this(controlMode, units, false, 1f, 0.3f, 0.7f) {

        val settingsFlags = stream.readUInt8()
        // Only bit 0 counts. For example, a flags byte of 0x03 gives true and 0x02 gives false.
        ezMode = settingsFlags and SET_SETTINGS_PACKET_EZ_MODE_BIT > 0

        this.units = units

        // skip the unused byte
        stream.readUInt8()
        tapSensitivity = stream.readFloat()
        acceleration = stream.readFloat()
        maxSpeed = stream.readFloat()
    }

    companion object {
        fun packetFromStream(stream: NkDataReadStream): SetSettingsPacket? {
            val controlMode = PushTrackerPacketControlMode.modeForPosition(stream.readUInt8())
            val units = PushTrackerPacketUnits.unitsForPosition(stream.readUInt8())

            // An out-of-range mode or units index returns null, and the remaining bytes are left
            // unread.
            return if (controlMode == null || units == null) null
            else SetSettingsPacket(controlMode, units, stream)
        }
    }

    fun settingsFlagsBitmask(): Int {
        var result = 0

        if (ezMode) {
            result = result or SET_SETTINGS_PACKET_EZ_MODE_BIT
        }

        return result
    }

    /**
     * The floats are compared for exact equality with the constructor defaults.
     */
    fun matchesDefaults(): Boolean {
        return controlMode == PushTrackerPacketControlMode.ADVANCED &&
                units == PushTrackerPacketUnits.ENGLISH &&
                !ezMode &&
                tapSensitivity == 1f &&
                acceleration == 0.3f &&
                maxSpeed == 0.7f
    }
}
