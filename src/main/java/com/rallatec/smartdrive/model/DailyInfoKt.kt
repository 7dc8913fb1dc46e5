@file:JvmName("DailyInfoKt")

package com.rallatec.smartdrive.model

import com.rallatec.smartdrive.hardware.DailyInfoPacket

import org.joda.time.DateTime

/**
 * Extension to convert the daily info packet to a DailyInfo model.
 */
fun DailyInfoPacket.toDailyInfo(): DailyInfo {
    // Noon in the default zone, so that DateTime(date) in dailyInfoPacket yields the same year,
    // month and day again.
    val date = DateTime(year, month, day, 12, 0).toDate()
    return DailyInfo(
        date,
        pushesWith,
        pushesWithout,
        coastWith,
        coastWithout,
        distance,
        speed,
        ptBattery,
        sdBattery
    )
}
