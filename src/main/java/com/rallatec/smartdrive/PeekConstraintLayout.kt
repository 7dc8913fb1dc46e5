/*
 * Dims the whole screen except the rectangle of the peekView child, then draws the layout on top.
 * The child views are looked up in onFinishInflate. draw dereferences peekView with !!, so the
 * layout must contain a PeekView with that id.
 */
package com.rallatec.smartdrive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

class PeekConstraintLayout : ConstraintLayout {

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    private var textView: TextView? = null
    private var peekView: PeekView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        textView = findViewById<View>(R.id.tutorialText) as TextView
        peekView = findViewById<View>(R.id.peekView) as PeekView
    }

    /**
     * Four rectangles surround the peek view: a full-width band above, left and right strips at
     * its height, and a full-width band below. A 100x50 peek view at (20, 300) on a 400x800 screen
     * leaves a hole from x 20 to 120 and y 300 to 350.
     */
    override fun draw(canvas: Canvas) {
        val metrics = this.context.resources.displayMetrics

        val swidth = metrics.widthPixels.toFloat()
        val sheight = metrics.heightPixels.toFloat()

        val pwidth = peekView!!.width.toFloat()
        val pheight = peekView!!.height.toFloat()
        val pleft = peekView!!.left.toFloat()
        val ptop = peekView!!.top.toFloat()

        val semi = arrayOf(RectF(0f, 0f, swidth, ptop),
                RectF(0f, ptop, pleft, ptop + pheight),
                RectF(pleft + pwidth, ptop, swidth, ptop + pheight),
                RectF(0f, ptop + pheight, swidth, sheight))

        val semitransparentPaint = Paint(Color.parseColor("white"))
        // An alpha of 192 out of 255 is about 75 percent opaque.
        semitransparentPaint.alpha = 192
        semi.forEach {
            canvas.drawRect(it, semitransparentPaint)
        }

        // Called after the wash, so the layout's background and children are painted over it.
        super.draw(canvas)

    }
}
