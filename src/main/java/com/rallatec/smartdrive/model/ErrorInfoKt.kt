/*
 * Rebuilds an ErrorInfo from an ErrorInfoPacket, the reverse of getErrorInfoPacket.
 */
@file:JvmName("ErrorInfoKt")

package com.rallatec.smartdrive.model

import com.rallatec.smartdrive.hardware.ErrorInfoPacket
import org.joda.time.DateTime

fun ErrorInfoPacket.toErrorInfo(): ErrorInfo {
    // The fields are read in the default time zone with milliseconds set to zero; Joda throws on
    // out-of-range values.
    val date = DateTime(this.year, this.month, this.day, this.hour, this.minute, this.second).toDate()
    return ErrorInfo(
            date,
            this.mostRecentErrorType,
            this.numBatteryVoltageErrors,
            this.numOverCurrentErrors,
            this.numMotorPhaseErrors,
            this.numGyroRangeErrors,
            this.numOverTemperatureErrors,
            this.numBLEDisconnectErrors
    )
}
