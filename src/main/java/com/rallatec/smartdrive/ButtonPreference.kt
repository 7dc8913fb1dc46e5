/*
 * Settings preference rendered from the settings_buttons layout as a button whose label is the
 * preference title; clicks are forwarded, with the preference key, to the hosting
 * SettingsActivity.
 */
package com.rallatec.smartdrive

import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button

/**
 * Every constructor sets the same layout resource, so the button layout is used however the
 * preference is inflated.
 */
class ButtonPreference : Preference {
    constructor(context: Context?) : super(context) {
        layoutResource = R.layout.settings_buttons
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.settings_buttons
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layoutResource = R.layout.settings_buttons
    }
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.settings_buttons
    }

    override fun onBindView(view: View?) {
        if (view is ViewGroup) {
            val button = view.findViewById<View>(R.id.settings_button)
            val settingsActivity = context
            // Wiring is skipped silently if the layout lacks a Button with that id or the
            // preference lives outside a SettingsActivity.
            if (button is Button && settingsActivity is SettingsActivity) {
                button.text = title
                button.setOnClickListener {
                    settingsActivity.handlePrefClick(button, key)
                }
            }
        }
        super.onBindView(view)
    }
}
