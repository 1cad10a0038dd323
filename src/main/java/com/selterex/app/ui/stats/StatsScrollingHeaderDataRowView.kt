/*
 * Header row variant whose cells sit in an inner LinearLayout with id dataLayout rather than in
 * the view itself. bindValues writes values from offset onward into cells starting at 0, reusing
 * or inflating header cells, switches their widths when the scroll mode changes, and then trims
 * surplus cells. Player rows drop their first value, and stat rows show the short label of each
 * header.
 */
package com.selterex.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.selterex.app.R as AppR
import com.selterex.app.extensions.inflate
import com.selterex.app.ui.decorators.ViewCacheProvider
import com.selterex.library.base.model.PlayerStatRow
import com.selterex.library.base.model.stats.StatRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlin.math.roundToInt

class StatsScrollingHeaderDataRowView: FrameLayout, ViewCacheProvider
{
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    private var lastAllowScroll = true

    private fun getCellView(col: Int): TextView
    {
        // dataLayout is looked up on each call; when no TextView sits at col, a header cell is
        // inflated with dataLayout as parent.
        return (findViewById<LinearLayout>(AppR.id.dataLayout).getChildAt(col) as? TextView)
            ?: inflate(LayoutInflater.from(context), R.layout.view_stats_scrollable_header_cell, findViewById<LinearLayout>(AppR.id.dataLayout))
        as TextView
    }

    private fun bindValues(values: List<String>, allowScroll: Boolean, offset: Int)
    {
        // With offset 1 and values [a, b, c], cell 0 gets b and cell 1 gets c.
        for (i in offset until values.size)
        {
            getCellView(i-offset).apply {
                text = values[i]
                // Same rule as the data row: widths change only when the mode differs from the
                // last bind, using LinearLayout params because the cells' parent is dataLayout.
                if (lastAllowScroll != allowScroll)
                {
                    layoutParams =
                        if (allowScroll)
                            LinearLayout.LayoutParams(resources.getDimension(R.dimen.stats_scrolling_col_width).roundToInt(),
                                         LayoutParams.MATCH_PARENT)
                        else
                            LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                }
            }
        }
        lastAllowScroll = allowScroll

        // Trims cells beyond the shown count, values.size-offset and at least 0, in dataLayout.
        val shown = maxOf(values.size - offset, 0)
        if(findViewById<LinearLayout>(AppR.id.dataLayout).childCount > shown) {
            findViewById<LinearLayout>(AppR.id.dataLayout).removeViews(shown, findViewById<LinearLayout>(AppR.id.dataLayout).childCount - shown)
        }
    }

    fun bindPlayerRow(row: PlayerStatRow, allowScroll: Boolean)
    {
        // The first value is skipped, so the cells hold only the values after it.
        bindValues(row.values ?: listOf(), allowScroll,1)
    }

    fun bindStatRow(row: StatRow, allowScroll: Boolean)
    {
        // Headers without a short label show as empty cells, and null headers clear the row.
        bindValues(row.headers?.map { it.shortLabel ?: "" } ?: listOf(), allowScroll, 0)
    }
}
