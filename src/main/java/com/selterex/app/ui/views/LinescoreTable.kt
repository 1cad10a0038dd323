/*
 * Shows a line score as three table rows: column labels, then away values, then home values, with
 * one cell per LinescoreColumn. bindColumns walks the columns by index and, for each row, uses
 * getOrCreateCell to reuse the cell at that position or inflate a new one before updating it.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import com.selterex.app.extensions.inflateView
import com.selterex.library.base.model.LinescoreColumn
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import com.selterex.app.R as AppR

class LinescoreTable : TableLayout {

    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * If there is no child at colIdx, or it is not a LinescoreCell, a cell is inflated from
     * view_linescore_cell with rowView as the parent.
     */
    private fun getOrCreateCell(rowView: ViewGroup, colIdx: Int): LinescoreCell {
        return (rowView.getChildAt(colIdx) as? LinescoreCell
                ?: inflateView(LayoutInflater.from(context), R.layout.view_linescore_cell, rowView) as LinescoreCell)
    }

    /**
     * Cells past the last column index are not changed. A null values entry passes null text to
     * update for both value rows.
     */
    fun bindColumns(columns: List<LinescoreColumn>) {
        for (index in columns.indices) {
            val col = columns[index]
            findCachedViewById<TableRow>(AppR.id.headerRow)!!.also { getOrCreateCell(it, index).update(col.label, col) }
            findCachedViewById<TableRow>(AppR.id.awayRow)!!.also { getOrCreateCell(it, index).update(col.values?.away, col) }
            findCachedViewById<TableRow>(AppR.id.homeRow)!!.also { getOrCreateCell(it, index).update(col.values?.home, col) }
        }
    }

    // Views looked up by id; a missing view is looked up again on the next call
    private var viewCache = HashMap<Int, View?>()
    /**
     * A cached hit skips findViewById, and the unchecked cast leaves any type error to the caller.
     */
    fun <T : View> findCachedViewById(viewId: Int): T? {
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById<View>(viewId)
            viewCache[viewId] = view
        }
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }

}
