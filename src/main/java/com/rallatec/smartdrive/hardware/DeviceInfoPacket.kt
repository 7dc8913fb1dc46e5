/*
 * Decodes a device-info packet: packetFromStream reads a one-byte device position and maps it to a
 * device type, and only if that succeeds builds the packet, whose stream constructor reads one
 * more byte and splits it into major and minor versions. deviceMatches then pairs each device type
 * with the OTA type of the same name.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream

class DeviceInfoPacket(
    var device: PushTrackerPacketDeviceType = PushTrackerPacketDeviceType.PUSH_TRACKER,
    override var majorVersion: Int = 0,
    override var minorVersion: Int = 0
): DataPacket(PushTrackerPacketDataType.DEVICE_INFO), PushTrackerPacketWithVersion {

  constructor(type: PushTrackerPacketDeviceType, stream: NkDataReadStream): this(type, 0, 0)
  {
    val version_byte = stream.readByte()
    val (major, minor) = unpackVersionByte(version_byte)

    this.majorVersion = major
    this.minorVersion = minor
  }

  companion object {
    fun packetFromStream(stream: NkDataReadStream): DeviceInfoPacket? {
      val position = stream.readUInt8()
      val type = PushTrackerPacketDeviceType.typeForPosition(position)
      // An unknown position yields null, and the version byte is left unread in the stream.
      return if (type != null) {
        DeviceInfoPacket(type, stream)
      } else {
        null
      }
    }
  }

  override fun deviceMatches(device: PushTrackerPacketOtaType): Boolean {
    return when (this.device) {
      PushTrackerPacketDeviceType.PUSH_TRACKER -> device == PushTrackerPacketOtaType.PUSH_TRACKER
      PushTrackerPacketDeviceType.SMARTDRIVE -> device == PushTrackerPacketOtaType.SMARTDRIVE
      PushTrackerPacketDeviceType.SMARTDRIVE_BLUETOOTH -> device == PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH
    }
  }
}
