/*
 * Fills one standings header row, a horizontal list of text cells with two fixed cells found by
 * id, for rank and label. The label cell takes the first value, and each further value gets its
 * own cell, reused or inflated on demand and trimmed to the current count.
 */
package com.selterex.app.ui.standings

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.extensions.inflateInto
import com.selterex.library.base.model.StandingsRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import com.selterex.app.R as AppR

class StandingsHeaderRowView : LinearLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Reuses the child at position col when it is a TextView; otherwise inflates a header cell
     * through inflateInto and returns it.
     */
    private fun getOrCreateCell(col: Int): TextView {
        return getChildAt(col) as? TextView ?:
        LayoutInflater.from(context).inflateInto(R.layout.view_standings_header_cell, this) as TextView
    }

    fun bindRow(row: StandingsRow, hasRanks: Boolean) {
        val values = row.values ?: emptyList()
        // The header never shows a rank; its rank cell is always set to a single space.
        findViewById<AppCompatTextView>(AppR.id.rankCell).text = " "
        if (values.isNotEmpty()) {
            findViewById<AppCompatTextView>(AppR.id.labelCell).text = values[0]
        }
        // values[0] already went to the label cell, so value i lands at child i + 1: with four
        // values, values 1..3 fill children 2..4.
        for (i in 1 until values.size) {
            getOrCreateCell(i + 1).text = values[i]
        }
        // Drops cells left from a previous row with more values, so a recycled view never shows
        // stale columns. The rank and label cells always stay.
        val cellCount = maxOf(values.size, 1) + 1
        if (childCount > cellCount) {
            removeViews(cellCount, childCount - cellCount)
        }
        // GONE, not INVISIBLE, so the rank column takes no width when the table has no ranks.
        findViewById<AppCompatTextView>(AppR.id.rankCell).visibility = if (hasRanks) View.VISIBLE else View.GONE
    }
}
