package com.rallatec.android.rx.model

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

data class Location(val lat: Double = 0.0, val lon: Double = 0.0, val accuracy: Double = 0.0) : Parcelable {

    fun distanceTo(loc: Location): Double {
        val R = 6371e3 // metres
        val φ1 = lat * Math.PI / 180 // φ, λ in radians
        val φ2 = loc.lat * Math.PI / 180
        val Δλ = (loc.lon - lon) * Math.PI / 180
        // Spherical law of cosines on a mean Earth radius, giving metres; accuracy is ignored.
        // Example: (0,0) to (0,1) gives 0.01745 rad × 6371000 ≈ 111195 m. Rounding can put the
        // cosine of a zero angle just above 1, so it is held at 1 and the same point gives 0 m.
        return acos( (sin(φ1)*sin(φ2) + cos(φ1)*cos(φ2) * cos(Δλ)).coerceAtMost(1.0) ) * R
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeDouble(lat)
            writeDouble(lon)
            writeDouble(accuracy)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Location> = object : Parcelable.Creator<Location> {
            override fun createFromParcel(parcel: Parcel): Location {
                // Arguments are read in writeToParcel order: lat, lon, accuracy.
                return Location(parcel.readDouble(), parcel.readDouble(), parcel.readDouble())
            }

            override fun newArray(size: Int): Array<Location?> {
                return arrayOfNulls(size)
            }
        }
    }
}
