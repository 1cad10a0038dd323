/*
 * Shows a mixed list of stat rows and header rows in a RecyclerView whose header rows stay pinned
 * while scrolling. After inflation, one inner adapter is created and given both to the
 * RecyclerView and to the sticky layout manager, which reads the same rows list through
 * getAdapterData to find the headers. Callers replace the whole list through update. Each
 * MultiStatsHeader gets the header layout, and every other element gets the item-row layout.
 */
package com.selterex.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.selterex.app.AppConfig
import com.selterex.app.ui.decorators.BottomBorderDecoration
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class MultiStatsList : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    private lateinit var statsAdapter: StatsAdapter
    /**
     * Starts as one empty string, so before the first update the list reports a single non-header
     * item, and binding leaves it blank because it is neither an item nor a header.
     */
    private var rows: List<Any> = listOf("")

    /**
     * The adapter is only created here, so calling update before this runs reads the uninitialized
     * lateinit statsAdapter and throws.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        statsAdapter = StatsAdapter()
        adapter = statsAdapter
        layoutManager = StickyLayoutManager(context, statsAdapter)
        // The theme is checked once, at inflation, so the border colour does not follow a later
        // theme change.
        addItemDecoration(BottomBorderDecoration(if (AppConfig.isDarkTheme()) R.color.standings_border_dark else R.color.standings_border_light))
    }

    fun update(rows: List<Any>) {
        this.rows = rows
        // The list is swapped rather than merged, so every visible row is rebound.
        statsAdapter.notifyDataSetChanged()
    }

    inner class StatsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {
        override fun getAdapterData(): List<*> {
            return rows
        }

        override fun getItemCount(): Int {
            return rows.size
        }

        override fun getItemViewType(position: Int): Int {
            // Type 1 marks headers and type 0 everything else; onCreateViewHolder maps these two
            // values to layouts.
            return if (rows[position] is MultiStatsHeader) 1 else 0
        }

        override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
            val view = holder.itemView
            val data = rows[pos]
            val rowView = view as? MultiStatsRowView
            // Both the view and the data use safe casts, so a mismatched pair, such as the
            // placeholder string, is skipped rather than crashing.
            if (data as? MultiStatsItem != null) rowView?.bind(data)
            val headerRow = view as? MultiStatsHeaderRow
            if (data as? MultiStatsHeader != null) headerRow?.bind(data)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutRes = if (viewType == 0) R.layout.view_stat_multi_item_row else R.layout.view_stat_multi_header_row
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(layoutRes, parent, false)
            // The holder keeps no state of its own, and rows are reached through itemView.
            return if (viewType == 0) object : RecyclerView.ViewHolder(view) {} else object : RecyclerView.ViewHolder(view) {}
        }
    }
}
