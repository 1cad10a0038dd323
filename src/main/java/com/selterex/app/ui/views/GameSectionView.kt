package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The game list's sticky section header: a date, "Live Now" or another section title. */
class GameSectionView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Replaces the whole text; an empty string leaves the header blank but still in place.
     */
    fun bind(text: String) {
        this.text = text
    }
}
