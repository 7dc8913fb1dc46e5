/*
 * Subclass of the platform TextView with the same four constructors. The three that accept an
 * AttributeSet pass it to parseAttributes after the super constructor runs, and skip that call
 * when the set is null.
 */
package com.zenvevik.android.ui

import android.content.Context
import android.util.AttributeSet

class TextView : android.widget.TextView {
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        if (attributeSet != null) {
            parseAttributes(attributeSet)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) :
            super(context, attributeSet, defStyleAttr) {
        if (attributeSet != null) {
            parseAttributes(attributeSet)
        }
    }

    /**
     * The four-argument super constructor is only available from API level 21.
     */
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attributeSet, defStyleAttr, defStyleRes) {
        if (attributeSet != null) {
            parseAttributes(attributeSet)
        }
    }

    private fun parseAttributes(attributeSet: AttributeSet) {}
}
