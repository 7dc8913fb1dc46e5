/*
 * Decides which devices need new firmware and loads the firmware images. Expected versions for the
 * PushTracker, SmartDrive and SmartDrive Bluetooth are held as major/minor pairs. devicesToUpdate
 * pairs each expected version with the version reported in a VersionInfoPacket and keeps the
 * devices that versionIsObsolete flags as older. Images are read from the app's assets under
 * firmware/, named by firmwareFileName with an .ota extension.
 */
package com.rallatec.smartdrive.hardware

import android.content.Context
import timber.log.Timber

object  PushTrackerFirmware {
    /**
     * The version this app expects on each device. A device reporting a lower major, or the same
     * major with a lower minor, is listed for update.
     */
    val PUSH_TRACKER_FIRMWARE_MAJOR_VERSION = 1
    val PUSH_TRACKER_FIRMWARE_MINOR_VERSION = 5


    val SMARTDRIVE_FIRMWARE_MAJOR_VERSION = 1
    val SMARTDRIVE_FIRMWARE_MINOR_VERSION = 5

    val SMARTDRIVE_BLUETOOTH_FIRMWARE_MAJOR_VERSION = 1
    val SMARTDRIVE_BLUETOOTH_FIRMWARE_MINOR_VERSION = 5

    /**
     * Figure out what devices we need to update and build
     * a list of them
     */
    fun devicesToUpdate(versionInfo: VersionInfoPacket): ArrayList<PushTrackerPacketOtaType> {
        val devicesToUpdate = ArrayList<PushTrackerPacketOtaType>()
        // Each entry holds the device type, then the version the device reported, then the version
        // this app expects. The array order sets the order of the returned list: SmartDrive,
        // SmartDrive Bluetooth, then PushTracker.
        val expectedFirmwareVersions: Array<FirmwareVersions> = arrayOf(
            FirmwareVersions(PushTrackerPacketOtaType.SMARTDRIVE,
                versionInfo.smartDriveMajor, versionInfo.smartDriveMinor,
                SMARTDRIVE_FIRMWARE_MAJOR_VERSION, SMARTDRIVE_FIRMWARE_MINOR_VERSION),
            FirmwareVersions(PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH,
                versionInfo.smartDriveBluetoothMajor, versionInfo.smartDriveBluetoothMinor,
                SMARTDRIVE_BLUETOOTH_FIRMWARE_MAJOR_VERSION,SMARTDRIVE_BLUETOOTH_FIRMWARE_MINOR_VERSION),
            FirmwareVersions(PushTrackerPacketOtaType.PUSH_TRACKER, versionInfo.pushTrackerMajor, versionInfo.pushTrackerMinor,
                PUSH_TRACKER_FIRMWARE_MAJOR_VERSION,PUSH_TRACKER_FIRMWARE_MINOR_VERSION)
        )
        for (i in 0 until expectedFirmwareVersions.size) {
            val expectedFirmwareVersion = expectedFirmwareVersions[i]
            if (deviceNeedsUpdate(expectedFirmwareVersion)) {
                devicesToUpdate.add(expectedFirmwareVersion.deviceType)
            }
        }

        return devicesToUpdate
    }

    private fun deviceNeedsUpdate(firmwareVersions: FirmwareVersions): Boolean {
        return versionIsObsolete(firmwareVersions.currentMajorVersion,
            firmwareVersions.currentMinorVersion,
            firmwareVersions.desiredMajorVersion,
            firmwareVersions.desiredMinorVersion)
    }

    /**
     * Same check for one device from raw numbers. For example, a PushTracker at 1.4 returns true
     * against the expected 1.5, while 1.5 or 2.0 return false.
     */
    fun deviceNeedsUpdate(device: PushTrackerPacketOtaType, major: Int, minor: Int): Boolean {
        when (device) {
            PushTrackerPacketOtaType.PUSH_TRACKER -> return versionIsObsolete(major, minor,
                PUSH_TRACKER_FIRMWARE_MAJOR_VERSION,PUSH_TRACKER_FIRMWARE_MINOR_VERSION)
            PushTrackerPacketOtaType.SMARTDRIVE -> return versionIsObsolete(major, minor,
                SMARTDRIVE_FIRMWARE_MAJOR_VERSION,SMARTDRIVE_FIRMWARE_MINOR_VERSION)
            PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH -> return versionIsObsolete(major, minor,
                SMARTDRIVE_BLUETOOTH_FIRMWARE_MAJOR_VERSION, SMARTDRIVE_BLUETOOTH_FIRMWARE_MINOR_VERSION)
        }
    }

    /**
     * Determines if the current firmware version is older than the
     * desired one
     * @param major Current firmwares major version
     * @param minor Current firmwares minor version
     * @param desiredMajor Desired firmwares major version
     * @param desiredMinor Desired firmwares minor version
     */
    fun versionIsObsolete(major: Int, minor: Int, desiredMajor: Int, desiredMinor: Int): Boolean {
        // Simply compare major and if that doesn't matter then compare minor
        // to determine if our version is earlier ...
        if (major < desiredMajor) {
            return true
        } else if (major == desiredMajor) {
            // Minor only counts when the majors are equal. 0.9 against 1.5 is obsolete on major
            // alone, while 2.0 is newer even though its minor 0 is below 5.
            if (minor < desiredMinor) {
                return true
            }
        }
        // An exact match or a newer version is not obsolete, so a device running a later build
        // than the app expects is not listed.
        return false
    }


    /**
     * These names must match the asset file names that loadFirmwareForDevice opens.
     */
    fun firmwareFileName(device: PushTrackerPacketOtaType): String {
        when (device) {
            PushTrackerPacketOtaType.PUSH_TRACKER -> return "pushTracker"
            PushTrackerPacketOtaType.SMARTDRIVE -> return "smartdrive"
            PushTrackerPacketOtaType.SMARTDRIVE_BLUETOOTH -> return "smartdriveBluetooth"
        }
    }

    /**
     * Returns the whole image, for example firmware/smartdrive.ota for SMARTDRIVE. It logs and
     * returns null when the asset cannot be opened or read, and use closes the stream on both
     * paths.
     */
    fun loadFirmwareForDevice(context: Context, device: PushTrackerPacketOtaType): ByteArray? {
        try {
            context.assets.open("firmware/${this.firmwareFileName(device)}.ota").use {
                return it.readBytes()
            }
        } catch (ex: Exception) {
            Timber.e("Exception while loading firmware for $device")
            Timber.e(ex.toString())
        }

        return null
    }
}
