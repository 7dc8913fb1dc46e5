/*
 * Holds one recorded stretch of travel as an ordered array of locations, a start time and an
 * optional end time, and passes it between Android components as a Parcelable. Instances are never
 * changed in place; adding a location or closing the segment returns a new copy.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable
import com.rallatec.android.rx.model.Location
import com.rallatec.smartdrive.map.MapPath
import com.rallatec.smartdrive.map.latLng
import java.util.Date

class JourneySegment(val locations: Array<Location>, val startTime: Date, val endTime: Date?) : Parcelable {

    /**
     * Copies the array into a list first, so the current segment keeps its own array unchanged;
     * the new location is appended last.
     */
    fun copyWithLocation(location: Location) =
            JourneySegment(locations.toMutableList().let { it.add(location); it.toTypedArray() }, startTime, endTime)

    fun copyWithEndTime(date: Date) =
            JourneySegment(locations, startTime, date)

    fun elapsedTime(): Long {
        // A segment with no end time is treated as still running and is measured up to the current
        // clock.
        val end = endTime ?: Date()
        return end.time - startTime.time
    }

    /**
     * Adds the distance between each pair of neighbouring locations; with zero or one location the
     * result is 0.0.
     */
    fun lengthInMeters(): Double {
        var prev: Location? = null
        var total = 0.0
        for (location in locations) {
            prev?.apply {
                total += location.distanceTo(this)
            }
            prev = location
        }
        return total
    }

    /**
     * Recomputed on every read; a path needs at least two points, so one location or none gives
     * null.
     */
    val mapPathList: MapPath?
        get() = when {
            (locations.size > 1) -> MapPath(locations.map { it.latLng })
            else -> null
        }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeTypedArray(locations, 0)
            writeLong(startTime.time)
            // A flag int and a long are always written, so the reader sees a fixed layout; flag 0
            // means no end time and is followed by a placeholder 0L.
            when (val et = endTime) {
                null -> {
                    writeInt(0)
                    writeLong(0L)
                }
                else -> {
                    writeInt(1)
                    writeLong(et.time)
                }
            }
        }
    }

    override fun describeContents() = 0

    companion object {

        /**
         * Create a new, empty, journey segment.
         */
        fun newJourneySegment() =
                JourneySegment(emptyArray(), Date(), null)

        @JvmField
        val CREATOR = object : Parcelable.Creator<JourneySegment> {
            override fun createFromParcel(source: Parcel) =
                    JourneySegment(
                            locations = source.createTypedArray(Location.CREATOR),
                            startTime = (source.readLong()).let { Date(it) },
                            endTime = source.readInt().let {
                                when (it) {
                                    0 -> {
                                        // A placeholder long is written even when there is no end time
                                        source.readLong()
                                        null
                                    }
                                    else -> Date(source.readLong())
                                }
                            }
                    )

            override fun newArray(size: Int): Array<JourneySegment?> = arrayOfNulls(size)
        }
    }
}
