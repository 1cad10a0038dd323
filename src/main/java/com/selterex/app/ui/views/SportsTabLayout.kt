package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.graphics.ColorUtils
import com.google.android.material.tabs.TabLayout
import com.selterex.app.model.Settings

/**
 * Tabs in the user's theme colour: the selected tab's text and the indicator take the colour, the
 * other tabs a faded version of it.
 */
class SportsTabLayout : TabLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyTheme()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyTheme()
    }

    /**
     * Runs only at construction, so a colour changed later shows only in tab layouts created after
     * it.
     */
    private fun applyTheme() {
        val color = Settings.instance.theme.color
        setSelectedTabIndicatorColor(color)
        // Unselected tabs use alpha 160 of 255, about 63% opacity. The second argument is the
        // selected colour.
        setTabTextColors(ColorUtils.setAlphaComponent(color, 160), color)
    }
}
