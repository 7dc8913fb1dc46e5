/*
 * Names three stat kinds, parcels each as a fixed integer code, and gives each kind a shared
 * number formatter.
 */
package com.rallatec.smartdrive.model

import android.os.Parcel
import android.os.Parcelable
import java.text.NumberFormat

enum class Stats : Parcelable {
    push, coast, drive;

    /**
     * These codes are what fromInt maps back, so both must change together if a kind is added.
     */
    fun toInt(): Int = when (this) {
        push -> 0
        coast -> 1
        drive -> 2
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeInt(this@Stats.toInt())
        }
    }

    val numberFormat: NumberFormat get() {
        return when (this) {
            // push shows no fraction digits, coast and drive one; in an English locale 1234.56
            // gives "1,235" for push and "1,234.6" otherwise.
            Stats.push -> Stats.nf0
            else -> Stats.nf1
        }
    }

    companion object {
        /**
         * Any value other than 0 or 1 decodes as drive rather than failing.
         */
        fun fromInt(value: Int): Stats = when (value) {
            0 -> push
            1 -> coast
            else -> drive
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Stats> {
            override fun createFromParcel(source: Parcel): Stats = fromInt(source.readInt())
            override fun newArray(size: Int): Array<Stats?> = arrayOfNulls(size)
        }

        val nf1 = Stats.makeSharedNumberFormatter(1)
        val nf0 = Stats.makeSharedNumberFormatter(0)

        private fun makeSharedNumberFormatter(n: Int): NumberFormat {
            return NumberFormat.getInstance().also {
                it.minimumFractionDigits = n
                it.maximumFractionDigits = n
                it.isGroupingUsed = true
            }
        }
    }
}
