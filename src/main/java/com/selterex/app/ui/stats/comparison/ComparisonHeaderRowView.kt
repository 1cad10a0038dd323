package com.selterex.app.ui.stats.comparison

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R as AppR
import com.selterex.library.base.model.ComparisonRow

/**
 * A section title of the team comparison, with the away and home column titles when the row has
 * them. It is also pinned over the table's top, so it has an opaque background.
 */
class ComparisonHeaderRowView : FrameLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /** Headers after the first get extra space above them to set their section apart. */
    fun bindHeader(row: ComparisonRow, isFirst: Boolean) {
        findViewById<AppCompatTextView>(AppR.id.centerTextView).text = row.label.orEmpty()
        findViewById<AppCompatTextView>(AppR.id.leftTextView).text = row.values?.away.orEmpty()
        findViewById<AppCompatTextView>(AppR.id.rightTextView).text = row.values?.home.orEmpty()
        // The first header gets 0, replacing any top padding from the layout. Example: at density
        // 2.75, 12dp gives 33px; toInt drops any fraction.
        val top = (resources.displayMetrics.density * if (isFirst) 0 else 12).toInt()
        setPadding(paddingLeft, top, paddingRight, paddingBottom)
    }
}
