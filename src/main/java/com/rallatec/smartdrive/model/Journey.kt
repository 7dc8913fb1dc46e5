/*
 * Models a recorded journey as a list of segments, a lifecycle state and a JourneyInfo summary.
 * Each transition method copies the segment array into a new list, replaces or appends the last
 * segment, and returns a new Journey in the resulting state rather than changing this one.
 * Distance, time and speed are totals folded over all segments. The journey is sent through a
 * Parcel as its segments, then an integer state code, then its JourneyInfo, and both sides must
 * keep that order.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable
import com.rallatec.android.rx.model.Location
import com.rallatec.smartdrive.map.MapPath
import com.rallatec.smartdrive.model.Journey.JourneyState.*
import java.util.Date

data class Journey (val segments: Array<JourneySegment>, val journeyState: JourneyState, val journeyInfo: JourneyInfo) : Parcelable {

    /**
     * The generated data-class equals would compare the segments array by reference, so contents
     * are compared element by element instead.
     */
    override fun equals(other: Any?): Boolean {
        val b = other as? Journey ?: return false
        return b.segments.contentEquals(this.segments) && b.journeyState == this.journeyState && b.journeyInfo == this.journeyInfo
    }

    override fun hashCode(): Int {
        // Uses contentHashCode so that journeys equal under contentEquals also produce equal hash
        // codes.
        return this.segments.contentHashCode() xor this.journeyState.hashCode() xor this.journeyInfo.hashCode()
    }

    enum class JourneyState {
        BRAND_NEW,
        STARTED,
        PAUSED,
        FINISHED
    }

    /**
     * Only STARTED counts as mapping; BRAND_NEW, PAUSED and FINISHED all give false.
     */
    val isMapping: Boolean get() {
        return when (this.journeyState) {
            STARTED -> true
            else -> false
        }
    }

    val isPaused: Boolean get() {
        return this.journeyState == PAUSED
    }

    val isFinished: Boolean get() {
        return this.journeyState == FINISHED
    }

    /**
     * Always switches to STARTED whatever the current state, so resuming after a pause adds a new
     * segment instead of extending the ended one.
     */
    fun journeyWithNewSegment(): Journey {
        val nuSegments = this.segments.toMutableList()
        nuSegments.add(JourneySegment.newJourneySegment())
        return Journey(
                nuSegments.toTypedArray(),
                STARTED,
                this.journeyInfo
        )
    }

    fun journeyWithInfo(newJourneyInfo: JourneyInfo): Journey {
        return Journey(
                this.segments,
                this.journeyState,
                newJourneyInfo
        )
    }

    /**
     * Stamps the current time as the last segment's end and moves to PAUSED; with no segments only
     * the state changes.
     */
    fun journeyEndingCurrentSegment(): Journey {
        val nuSegments = this.segments.toMutableList()

        if (nuSegments.isNotEmpty()) {
            nuSegments[nuSegments.lastIndex] = nuSegments.last().copyWithEndTime(Date())
        }

        return Journey(nuSegments.toTypedArray(), PAUSED, this.journeyInfo)
    }

    /**
     * Segments whose mapPathList is null are dropped, so the result can be shorter than segments.
     */
    val segmentPathList: List<MapPath> get() {
        return this.segments.mapNotNull { it.mapPathList }
    }

    fun addLocation(location: Location): Journey {
        val nuSegments = this.segments.toMutableList()

        // A journey with no segments gets one here, so the first location always has a segment to
        // go into.
        if (nuSegments.isEmpty()) {
            nuSegments.add(JourneySegment.newJourneySegment())
        }

        // Only the last segment receives the location, and the result is forced to STARTED.
        nuSegments[nuSegments.lastIndex] = nuSegments.last().copyWithLocation(location)

        return Journey(
                nuSegments.toTypedArray(),
                STARTED,
                this.journeyInfo
        )
    }

    /**
     * Ends the last segment like journeyEndingCurrentSegment but sets FINISHED instead of PAUSED.
     */
    fun finishedJourney(): Journey {
        val nuSegments = this.segments.toMutableList()

        if (nuSegments.isNotEmpty()) {
            nuSegments[nuSegments.lastIndex] = nuSegments.last().copyWithEndTime(Date())
        }

        return Journey(
                nuSegments.toTypedArray(),
                FINISHED,
                this.journeyInfo
        )
    }

    /**
     * Sums the segment lengths and returns 0.0 for a journey with no segments.
     */
    fun distanceInMeters(): Double {
        return this.segments.fold(0.0) { accumulator, segment ->
            accumulator + segment.lengthInMeters()
        }
    }

    fun elapsedTime(): Long {
        return this.segments.fold(0L) { accumulator, segment ->
            accumulator + segment.elapsedTime()
        }
    }

    /**
     * 1609.344 is the number of meters in a mile.
     */
    fun distanceInMiles(): Double {
        return this.distanceInMeters() / 1609.344
    }

    fun averageSpeed(): Double {
        // Long division drops the leftover milliseconds, so 5999 ms becomes 5 s and anything under
        // 1000 ms gives zero hours, which returns 0.0 instead of dividing by zero. Example: 3.0
        // miles in 1,800,000 ms gives 1800 s, 0.5 h and 6.0 mph.
        val timeInSeconds = this.elapsedTime() / 1000
        val timeInHours = timeInSeconds / 3600.0
        return when (timeInHours) {
            0.0 -> 0.0
            else -> this.distanceInMiles() / timeInHours
        }
    }

    /**
     * Looks only at the last segment, so it returns null when that segment has no locations even
     * if earlier segments do.
     */
    fun lastLocation(): Location? {
        return if (this.segments.isNotEmpty()) {
            val lastSegment = this.segments.last()
            val locations = lastSegment.locations
            if (locations.isNotEmpty()) {
                locations.last()
            } else {
                null
            }
        } else {
            null
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Journey> = object : Parcelable.Creator<Journey> {
            override fun createFromParcel(source: Parcel): Journey {
                // Reads fields in the same order writeToParcel writes them, and any unknown state
                // code is read as FINISHED.
                return Journey(
                        source.createTypedArray(JourneySegment.CREATOR)!!,
                        when (source.readInt()) {
                            0 -> JourneyState.BRAND_NEW
                            1 -> JourneyState.STARTED
                            2 -> JourneyState.PAUSED
                            else -> JourneyState.FINISHED
                        },
                        source.readParcelable(javaClass.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<Journey?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Starting point for recording: no segments, BRAND_NEW, and zero pushes, distance and
         * speed.
         */
        fun newJourney(): Journey {
            return Journey(
                    emptyArray(),
                    BRAND_NEW,
                    JourneyInfo(0, 0.0, 0.0)
            )
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        if (dest != null) {
            dest.writeTypedArray(segments, 0)
            // These codes 0 to 3 must stay in step with the mapping in createFromParcel.
            dest.writeInt(when (journeyState) {
                BRAND_NEW -> 0
                STARTED -> 1
                PAUSED -> 2
                FINISHED -> 3
            })
            dest.writeParcelable(journeyInfo, 0)
        }
    }

}
