/*
 * Row of text cells, one per stat value, that reuses existing child TextViews and inflates new
 * ones only when a row has more values than cells. Both bind methods feed bindValues, which sets
 * the texts, switches cell widths between a fixed scrolling width and equal weighted widths when
 * the scroll mode changes, and removes leftover cells.
 */
package com.selterex.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.selterex.app.extensions.inflate
import com.selterex.library.base.model.PlayerStatRow
import com.selterex.library.base.model.stats.StatRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlin.math.roundToInt

class StatsScrollingDataRowView: LinearLayout
{
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    private var lastAllowScroll = true

    // Returns the child at col if it is a TextView, otherwise inflates a scrollable cell with this
    // row as parent.
    private fun getCellView(col: Int): TextView
    {
        return (getChildAt(col) as? TextView)
            ?: inflate(LayoutInflater.from(context), R.layout.view_stats_scrollable_cell, this)
        as TextView
    }

    private fun bindValues(values: List<String>, allowScroll: Boolean)
    {
        for (i in values.indices)
        {
            getCellView(i).apply {
                text = values[i]
                // Layout params are rewritten only when the mode differs from the previous bind;
                // since lastAllowScroll starts true, a first bind with scrolling leaves cells as
                // inflated.
                if (lastAllowScroll != allowScroll)
                {
                    layoutParams =
                        if (allowScroll)
                            LayoutParams(resources.getDimension(R.dimen.stats_scrolling_col_width).roundToInt(),
                                         LayoutParams.MATCH_PARENT)
                        else
                            LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                }
            }
        }
        lastAllowScroll = allowScroll

        // Removes surplus cells left from a longer earlier row, e.g. 8 cells and 5 values removes
        // 3 cells starting at index 5.
        if(childCount > values.size)
        {
            this.removeViews(values.size, childCount - values.size)
        }
    }

    fun bindPlayerRow(row: PlayerStatRow, allowScroll: Boolean)
    {
        // Null values bind as an empty list, which removes every cell.
        bindValues(row.values ?: listOf(), allowScroll)
    }

    fun bindStatRow(row: StatRow, allowScroll: Boolean)
    {
        bindValues(row.values ?: listOf(), allowScroll)
    }
}
