/*
 * Maps each SmartDrive Bluetooth service or characteristic to its UUID string. It gives a
 * java.util.UUID on demand and can look an entry up by its string.
 */
package com.rallatec.smartdrive.hardware

import java.util.UUID

enum class SmartDriveServiceID(val uuidString: String) {
    DATA_SERVICE("0cd51666-e7cb-469b-8e4d-2742f1ba7723"),
    OTA_DATA_FROM_WB("e7add780-b042-4876-aae1-112855353cc1"),
    XGATT_SPEED("e8add780-b042-4876-aae1-112855353cc1"),
    XGATT_DATA("e9add780-b042-4876-aae1-112855353cc1"),
    OTA_DATA_FROM_DG("eaadd780-b042-4876-aae1-112855353cc1"),
    DATA_CONTROL("ebadd780-b042-4876-aae1-112855353cc1")
    ;

    fun UUID(): UUID {
        return UUID.fromString(this.uuidString)
    }

    companion object {
        /**
         * Cached once so that fromUUID does not copy the array on every call.
         */
        val values: Array<SmartDriveServiceID> = SmartDriveServiceID.values()

        fun fromUUID(uuid: String): SmartDriveServiceID? {
            // The match is an exact string comparison, so an uppercase UUID finds nothing and
            // returns null.
            return values.find { each -> each.uuidString == uuid }
        }
    }
}
