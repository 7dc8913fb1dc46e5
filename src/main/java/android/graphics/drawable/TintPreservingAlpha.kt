/*
 * Sets a colour-matrix filter on a drawable that adds a colour to each pixel in proportion to the
 * pixel's alpha, leaving alpha unchanged.
 */
package android.graphics.drawable

import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

fun Drawable.tintPreservingAlpha(color: Int) {
    val r = Color.red(color).toFloat()
    val g = Color.green(color).toFloat()
    val b = Color.blue(color).toFloat()
    // Each colour row adds alpha times the tint channel over 255: a red tint of 255 on an opaque
    // pixel adds 255 to red, while a transparent pixel gains nothing.
    val multiply = floatArrayOf(
            1f, 0f, 0f, r / 0xFF, 0f,
            0f, 1f, 0f, g / 0xFF, 0f,
            0f, 0f, 1f, b / 0xFF, 0f,
            0f, 0f, 0f, 1f, 0f
    )
    colorFilter = ColorMatrixColorFilter(ColorMatrix(multiply))
}
