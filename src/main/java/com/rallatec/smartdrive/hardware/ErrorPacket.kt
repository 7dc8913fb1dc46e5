/*
 * Base for error packets, which carry an error subtype alongside the ERROR packet type and add it
 * to toString.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream

abstract class ErrorPacket: PushTrackerPacket {
  var subtype: PushTrackerPacketErrorType

  constructor(subtype: PushTrackerPacketErrorType): super(PushTrackerPacketType.ERROR) {
    this.subtype = subtype;
  }

  companion object {
    /**
     * Consumes one subtype byte from the stream; known and unknown subtypes alike end in null, so
     * callers must handle a null result.
     */
    fun packetFromStream(stream: NkDataReadStream): ErrorPacket? {
      val position = stream.readUInt8()
      when (PushTrackerPacketErrorType.typeForPosition(position)) {
        PushTrackerPacketErrorType.BATTERY_VOLTAGE,
        PushTrackerPacketErrorType.OVER_CURRENT,
        PushTrackerPacketErrorType.MOTOR_PHASES,
        PushTrackerPacketErrorType.GYRO_RANGE,
        PushTrackerPacketErrorType.OTA_UNAVAILABLE -> {}
        else -> return null
      }

      // no subtype currently produces a packet
      return null

    }
  }

  override fun toString(): String {
    return super.toString() + " subtype: " + subtype
  }
}
