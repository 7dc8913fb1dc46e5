/*
 * An exception carrying a message, an error code and an optional Bundle that can be written to and
 * rebuilt from a Parcel.
 */
package com.rallatec.android.rx.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

class ErrorWrapper(message: String, val errorCode: String, val extra: Bundle? = null) : Throwable(message), Parcelable {

    /**
     * Writes in the order CREATOR reads. A null message comes back as an empty string and a null
     * extra as an empty Bundle; a null parcel gets nothing.
     */
    override fun writeToParcel(maybeDest: Parcel?, flags: Int) {
        maybeDest?.apply {
            writeString(message ?: "")
            writeString(errorCode)
            writeBundle(extra ?: Bundle())
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ErrorWrapper>  = object : Parcelable.Creator<ErrorWrapper> {
            override fun createFromParcel(source: Parcel): ErrorWrapper {
                // The Bundle is loaded with this creator object's class loader.
                return ErrorWrapper(source.readString(), source.readString(), source.readBundle(javaClass.classLoader))
            }

            override fun newArray(size: Int): Array<ErrorWrapper?> {
                return arrayOfNulls(size)
            }
        }
    }
}
