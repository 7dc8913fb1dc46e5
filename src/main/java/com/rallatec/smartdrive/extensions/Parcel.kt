/*
 * Booleans travel as int 1 or 0; any positive int reads true.
 */
package com.rallatec.smartdrive.extensions

import android.os.Parcel

fun Parcel.writeBoolean(value: Boolean) {
    writeInt(if (value) 1 else 0)
}

fun Parcel.readBoolean() : Boolean {
    return readInt() > 0
}
