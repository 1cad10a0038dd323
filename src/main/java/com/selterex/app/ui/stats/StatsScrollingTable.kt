package com.selterex.app.ui.stats

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LifecycleCoroutineScope
import com.selterex.app.R as AppR
import com.selterex.library.base.model.PlayerStatRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A boxscore player table: a frozen column of player names next to the numbers, which scroll
 * sideways when they don't fit. Row i of both columns shows the same table row; section headers
 * (values[0] the section name, then the column labels) are bold rows of their own.
 */
class StatsScrollingTable : NestedScrollView {

    /**
     * Set once the nudge has started and never reset, so a table nudges at most once.
     */
    private var hinted = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Inflated with this view as parent, so the column getters below find their views.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_stats_scrolling_table, this, true)
    }

    /**
     * Looked up on each access rather than kept in a field.
     */
    private val labelColumn: LinearLayout get() = findViewById(AppR.id.labelColumn)
    private val dataColumn: LinearLayout get() = findViewById(AppR.id.dataColumn)
    private val dataScroll: HorizontalScrollView get() = findViewById(AppR.id.dataScroll)

    /** The row view at [index] when it has the wanted class; otherwise a new one replaces it. */
    private inline fun <reified T : View> rowAt(column: LinearLayout, index: Int, @LayoutRes layout: Int): T {
        (column.getChildAt(index) as? T)?.let { return it }
        // A row of another class is removed before the new one goes in its place, so later rows
        // keep their indexes.
        if (index < column.childCount) column.removeViewAt(index)
        return (LayoutInflater.from(context).inflate(layout, column, false) as T).also { column.addView(it, index) }
    }

    fun setStats(rows: List<PlayerStatRow>) {
        // The numbers scroll only when their columns don't fit next to the names; otherwise they
        // share the width.
        val columns = rows.map { (it.values?.size ?: 0) - if (it.isHeader) 1 else 0 }.maxOrNull() ?: 0
        // Before the first layout the width is 0, so the screen width is used instead.
        val tableWidth = if (width > 0) width else resources.displayMetrics.widthPixels
        // Example: a 120px name column and 5 columns of 80px need 520px, so on a 480px table the
        // numbers scroll.
        val allowScroll = labelColumn.layoutParams.width +
                columns * resources.getDimensionPixelSize(R.dimen.stats_scrolling_col_width) > tableWidth

        rows.forEachIndexed { i, row ->
            rowAt<StatsScrollingLabelRowView>(labelColumn, i, R.layout.view_stats_scrolling_label_row).apply {
                bindPlayerRow(row)
                findViewById<TextView>(AppR.id.labelCell).apply {
                    // Other rows keep the text left by bindPlayerRow.
                    if (row.isHeader) text = row.values?.firstOrNull().orEmpty()
                    // Set for every row, because a reused row may have been a header.
                    setTypeface(null, if (row.isHeader) Typeface.BOLD else Typeface.NORMAL)
                }
            }
            // Headers and data rows use different classes, so rowAt swaps the view when a row
            // changes kind.
            if (row.isHeader) {
                rowAt<StatsScrollingHeaderDataRowView>(dataColumn, i, R.layout.view_stats_scrolling_header_data_row)
                    .bindPlayerRow(row, allowScroll)
            } else {
                rowAt<StatsScrollingDataRowView>(dataColumn, i, R.layout.view_stats_scrolling_data_row)
                    .bindPlayerRow(row, allowScroll)
            }
        }
        // Rows left from a longer table are dropped.
        listOf(labelColumn, dataColumn).forEach {
            if (it.childCount > rows.size) it.removeViews(rows.size, it.childCount - rows.size)
        }
    }

    /**
     * When the table is first shown and its numbers scroll, they are nudged sideways and back once,
     * to show that they can be scrolled.
     */
    fun onShown(scope: LifecycleCoroutineScope) {
        // Launches still waiting can pile up, so the flag is checked again after the delay.
        if (hinted) return
        scope.launch {
            delay(HINT_DELAY_MS)
            // At most a quarter of the visible width. Example: 900px of numbers in a 400px view
            // hide 500px, so the nudge is 100px.
            val overflow = (dataColumn.width - dataScroll.width).coerceAtMost(dataScroll.width / 4)
            // Skipped when nothing is hidden or the numbers were already scrolled.
            if (hinted || overflow <= 0 || dataScroll.scrollX != 0) return@launch
            // Set before scrolling, so any other pending launch stops at the check above.
            hinted = true
            dataScroll.smoothScrollTo(overflow, 0)
            delay(HINT_DELAY_MS)
            dataScroll.smoothScrollTo(0, 0)
        }
    }

    companion object {
        private const val HINT_DELAY_MS = 600L
    }
}
