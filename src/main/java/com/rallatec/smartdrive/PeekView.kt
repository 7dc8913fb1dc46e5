/*
 * A SurfaceView placed above its window with a transparent pixel format, so any area left undrawn
 * shows the content beneath it.
 */
package com.rallatec.smartdrive

import android.content.Context
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.util.AttributeSet
import android.view.SurfaceView

class PeekView(context: Context, attrs: AttributeSet) : SurfaceView(context, attrs) {

    init {
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }
}
