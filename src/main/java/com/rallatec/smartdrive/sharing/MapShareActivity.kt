package com.rallatec.smartdrive.sharing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.rallatec.smartdrive.model.Journey
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * Offers the journey given under SHARE_JOURNEY to other apps through Android's share chooser, with
 * its distance, time, pushes and average speed written as the map screen shows them, then finishes.
 */
class MapShareActivity : Activity() {

    companion object {
        val SHARE_JOURNEY = "com.rallatec.smartdrive.sharing.SHARE_JOURNEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getParcelableExtra<Journey>(SHARE_JOURNEY)?.let { journey ->
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText(journey))
            startActivity(Intent.createChooser(shareIntent, "Share your journey"))
        }
        finish()
    }

    private fun shareText(journey: Journey): String {
        val pushes = if (journey.journeyInfo.pushes > 0) journey.journeyInfo.pushes.toString() else "---"

        val time = journey.elapsedTime() / 1000
        val timeText = String.format("%d:%02d", time / 60, time % 60)

        val distanceInMeters = journey.distanceInMeters()
        val distance = if (distanceInMeters.isNaN()) 0.0 else distanceInMeters / 1609.34
        val averageSpeed = journey.averageSpeed()
        val speed = if (averageSpeed.isNaN()) 0.0 else averageSpeed

        return "My journey: ${truncated(distance, 2)} miles in $timeText, $pushes pushes, " +
                "average speed ${truncated(speed, 1)} mph"
    }

    // Truncated, not rounded, to the given decimals, as on the map screen.
    private fun truncated(value: Double, decimals: Int): String {
        val df = DecimalFormat.getInstance()
        df.setMinimumFractionDigits(decimals)
        df.setMaximumFractionDigits(decimals)
        df.setRoundingMode(RoundingMode.DOWN)
        return df.format(value)
    }
}
