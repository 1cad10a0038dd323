package com.selterex.app.ui.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.library.base.model.LinescoreColumn

/** One cell of the line score; the total column ("T") is bold. */
class LinescoreCell : AppCompatTextView {

    /**
     * Inflated from XML only; there is no code-only constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** A period not played yet has no value and shows as empty. */
    fun update(text: String?, column: LinescoreColumn) {
        this.text = text.orEmpty()
        // The face is set either way, so a cell updated with another column does not keep a bold
        // face.
        typeface = if (column.label == TOTAL) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    companion object {
        /**
         * Compared with the column label exactly, so case matters.
         */
        private const val TOTAL = "T"
    }
}
