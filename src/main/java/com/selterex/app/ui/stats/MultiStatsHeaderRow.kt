package com.selterex.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.selterex.app.R as AppR

/**
 * The header of a MultiStatsList section: the title over the name column, then one label per stat
 * column, in the same widths as MultiStatsRowView's cells.
 */
class MultiStatsHeaderRow : LinearLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Labels beyond the number of cells are dropped. A child that is not a TextView is skipped but
     * still uses up a label index.
     */
    fun bind(header: MultiStatsHeader) {
        findViewById<TextView>(AppR.id.nameCell).text = header.title
        // Child 0 is the title cell; the label cells follow. Cells without a label are cleared.
        for (i in 1 until childCount) {
            (getChildAt(i) as? TextView)?.text = header.labels.getOrNull(i - 1).orEmpty()
        }
    }
}
