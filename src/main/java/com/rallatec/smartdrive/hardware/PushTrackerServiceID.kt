/*
 * Gives names to fixed UUID strings. UUID() parses the string into a java.util.UUID on each call,
 * and fromUUID finds a constant from its string.
 */
package com.rallatec.smartdrive.hardware

import java.util.UUID

enum class PushTrackerServiceID(val uuidString: String) {
    DATA_SERVICE("9358ac8f-6343-4a31-b4e0-4b13a2b45d86"),
    APP_DATA("68208ebf-f655-4a2d-98f4-20d7d860c471"),
    WB_DATA("8489625f-6c73-4fc0-8bcc-735bb173a920"),
    DATA_CONTROL("58daaa15-f2b2-4cd9-b827-5807b267dae1"),
    OTA_DATA("9272e309-cd33-4d83-a959-b54cc7a54d1f"),
    DU_DATA("5177fda8-1003-4254-aeb9-7f9edb3cc9cf");

    fun UUID(): UUID {
        return UUID.fromString(uuidString)
    }

    companion object {
        val values = values()

        /**
         * Strings must be equal exactly and are case-sensitive, so an uppercase spelling of a
         * listed UUID returns null.
         */
        fun fromUUID(uuid: String): PushTrackerServiceID? {
            for (service in values) {
                if (service.uuidString == uuid) {
                    return service
                }
            }
            return null
        }
    }
}
