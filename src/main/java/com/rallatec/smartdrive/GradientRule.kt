/*
 * Draws a horizontal band that is transparent at both ends and shows the configured color at full
 * strength in its center. The color is read once from styled attributes in the constructor. Each
 * size change builds a new gradient shader for the new width and puts it in the paint that onDraw
 * uses to fill the view's drawing rectangle.
 */
package com.rallatec.smartdrive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Horizontal rule that fades from transparent to the configured color and back.
 */
class GradientRule : View {

    private var color: Int = 0
    private lateinit var paint: Paint

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Load attributes
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.GradientRule,
            0, 0
        )

        color = a.getColor(0, Color.BLUE)
        a.recycle()

        // Plain paint with no shader until the first onSizeChanged replaces it.
        paint = Paint()
    }

    // Called after the view has been resized to make the gradient.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Clearing the top byte zeroes the alpha but keeps the RGB, so 0xFF2196F3 becomes
        // 0x002196F3 and the ends fade to the same hue rather than toward transparent black.
        val transparentColor = (color) and 0x00FFFFFF

        val linearGrad  = LinearGradient(0f, 0f, w.toFloat(), 0f,
            intArrayOf(transparentColor, color, transparentColor), floatArrayOf(0f, 0.5f, 1.0f), Shader.TileMode.CLAMP)


        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = linearGrad
        invalidate()
    }


    override fun onDraw(canvas: Canvas?) {
        val bounds = Rect()
        this.getDrawingRect(bounds)

        canvas?.drawRect(bounds, paint)
    }
}
