package com.selterex.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.selterex.app.R as AppR
import com.selterex.app.ui.activities.StatDetailActivity
import com.selterex.library.base.model.stats.StatRow
import com.selterex.library.base.model.stats.TopStat

/**
 * The sticky header of the stat tables: a title on the left and, over the value column, the
 * column's short label.
 */
class SingleStatHeaderRow : LinearLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private fun bindTexts(label: String, stat: String) {
        findViewById<TextView>(AppR.id.labelCell).text = label
        findViewById<TextView>(AppR.id.statCell).text = stat
    }

    /** A stat detail table: the category, and the label of the column it is ranked by. */
    fun bind(row: StatRow, statIndex: Int) {
        // With no headers, or an index past them, the column label is empty.
        bindTexts(row.category.orEmpty(), row.headers?.getOrNull(statIndex)?.shortLabel.orEmpty())
        // Cleared because a recycled row may have been bound clickable before.
        setOnClickListener(null)
    }

    /** A plain title with no column label. */
    fun bind(label: String) {
        bindTexts(label, "")
        setOnClickListener(null)
    }

    /**
     * The header of one column's leaders: the column's long name and short label. A tap opens the
     * whole ranking of that column.
     */
    fun bindClickable(isPlayers: Boolean, topStat: TopStat, category: String) {
        val header = topStat.row.headers?.getOrNull(topStat.statIndex)
        // The title falls back to the short label, so both cells may read the same; with no header
        // both are empty.
        bindTexts(header?.longLabel ?: header?.shortLabel.orEmpty(), header?.shortLabel.orEmpty())
        setOnClickListener(View.OnClickListener {
            // Uses the category and column bound now; binding again replaces this listener.
            StatDetailActivity.start(isPlayers, category, topStat.statIndex, context)
        })
    }
}
