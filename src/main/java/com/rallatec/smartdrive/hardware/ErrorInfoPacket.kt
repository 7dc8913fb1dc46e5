/*
 * Decodes an error-info packet made of a timestamp, the most recent error type and six
 * per-category error counts, read in a fixed order that must match the payload layout.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream

class ErrorInfoPacket(
    var year: Int = 0,
    var month: Int = 0,
    var day: Int = 0,
    var hour: Int = 0,
    var minute: Int = 0,
    var second: Int = 0,
    var mostRecentErrorType: Int = 0,
    var numBatteryVoltageErrors: Int = 0,
    var numOverCurrentErrors: Int = 0,
    var numMotorPhaseErrors: Int = 0,
    var numGyroRangeErrors: Int = 0,
    var numOverTemperatureErrors: Int = 0,
    var numBLEDisconnectErrors: Int = 0
): DataPacket(PushTrackerPacketDataType.ERROR_INFO) {

  /**
   * A packet with year 0 or month 0 counts as invalid, whatever the other fields hold.
   */
  override fun isValid(): Boolean {
    return this.year != 0 && this.month != 0;
  }

  constructor(stream: NkDataReadStream)
  : this(0,0,0,0,0,0,0,0,0,0,0,0,0) {
    // Only the year takes two bytes; the other twelve fields are one unsigned byte each, so 14
    // bytes are consumed in all.
    this.year = stream.readUInt16()
    this.month = stream.readUInt8()
    this.day = stream.readUInt8()
    this.hour = stream.readUInt8()
    this.minute = stream.readUInt8()
    this.second = stream.readUInt8()
    this.mostRecentErrorType = stream.readUInt8()
    this.numBatteryVoltageErrors = stream.readUInt8()
    this.numOverCurrentErrors = stream.readUInt8()
    this.numMotorPhaseErrors = stream.readUInt8()
    this.numGyroRangeErrors = stream.readUInt8()
    this.numOverTemperatureErrors = stream.readUInt8()
    this.numBLEDisconnectErrors = stream.readUInt8()
  }
}
