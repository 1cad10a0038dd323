package com.selterex.app.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * One segment of a ToggleLayout. The layout styles and selects its TextView children, so a segment
 * is a plain text view that the layout makes clickable.
 */
class ToggleView : AppCompatTextView {

    /**
     * Only the inflation constructors exist, so a segment can be made from XML but not in code.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
