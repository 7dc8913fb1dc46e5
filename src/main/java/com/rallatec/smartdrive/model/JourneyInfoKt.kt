/*
 * Rebuilds JourneyInfo from a packet in tenths, so distance 25 becomes 2.5 miles.
 */
package com.rallatec.smartdrive.model

import com.rallatec.smartdrive.hardware.JourneyInfoPacket

fun JourneyInfoPacket.toJourneyInfo(): JourneyInfo = JourneyInfo(
        pushes = pushes,
        distanceInMiles = distance.toDouble() / 10.0,
        speedInMilesPerHour = speed.toDouble() / 10.0
)
