package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.selterex.app.R
import com.selterex.app.model.InfoItem
import com.selterex.app.model.Settings
import com.selterex.app.utils.ScreenUtils

/**
 * A first-run hint laid over the screen in the activity's CoordinatorLayout, in the theme colour.
 * A tap anywhere on it dismisses it.
 */
class InfoView : FrameLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Shows the item's text and places the hint by the item's gravity at its top and side offsets
     * (dp). Must be called after the view was added to the CoordinatorLayout.
     */
    fun setItem(item: InfoItem) {
        // Both the text and its colour are set on each call.
        findViewById<AppCompatTextView>(R.id.infoText).apply {
            setText(item.textRes)
            setBackgroundColor(Settings.instance.theme.color)
        }
        (layoutParams as? CoordinatorLayout.LayoutParams)?.let { params ->
            params.gravity = Gravity.TOP or item.gravity
            // Top is always added, so only the horizontal side comes from the item's gravity.
            // Offsets are given in dp and turned into pixels.
            params.topMargin = ScreenUtils.dpToPx(item.topOffset)
            params.marginStart = ScreenUtils.dpToPx(item.sideOffset)
            params.marginEnd = ScreenUtils.dpToPx(item.sideOffset)
            // Assigned back so the changed params are applied at the next layout.
            layoutParams = params
        }
        // When the fade ends the view takes itself out of its parent.
        setOnClickListener {
            animate().alpha(0f).withEndAction { (parent as? ViewGroup)?.removeView(this) }
        }
    }
}
