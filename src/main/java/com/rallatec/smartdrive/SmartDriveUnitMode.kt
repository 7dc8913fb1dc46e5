/*
 * Represents the chosen distance unit, parsed from a stored preference string. It turns that
 * choice into packet units, converted distances and string resource IDs for display suffixes.
 */
package com.rallatec.smartdrive

import android.content.Context

import com.rallatec.smartdrive.hardware.PushTrackerPacketUnits

enum class SmartDriveUnitMode {
    MILES,
    KILOMETERS;

    companion object {
        /**
         * Compares against the preference values held in string resources. A string that matches
         * neither falls back to MILES.
         */
        fun unitForString(context: Context, storedPref: String): SmartDriveUnitMode {
            if (storedPref == context.resources.getString(R.string.units_pref_miles)) {
                return MILES
            } else if (storedPref == context.resources.getString(R.string.units_pref_kilometers)) {
                return KILOMETERS
            }
            return MILES
        }
    }

    val packetUnitMode: PushTrackerPacketUnits get() {
        return when (this) {
            MILES -> PushTrackerPacketUnits.ENGLISH
            KILOMETERS -> PushTrackerPacketUnits.METRIC
        }
    }

    /**
     * The input is always in miles. For example, 10.0 returns 10.0 in MILES mode and 16.0934 in
     * KILOMETERS mode.
     */
    fun distanceInUnit(miles: Double): Double {
        return when (this) {
            MILES -> return miles
            KILOMETERS -> return miles * 1.60934
        }
    }

    /**
     * Returns a string resource ID, not text. Resolve it through a Context, as with
     * speedUnitSuffix below.
     */
    val unitSuffix: Int
        get() {
            return when (this) {
                MILES -> R.string.units_suffix_miles
                KILOMETERS -> R.string.units_suffix_kilometers
            }
        }

    val speedUnitSuffix: Int
        get() {
            return when (this) {
                MILES -> R.string.units_suffix_miles_per_hour
                KILOMETERS -> R.string.units_suffix_kilometers_per_hour
            }
        }
}
