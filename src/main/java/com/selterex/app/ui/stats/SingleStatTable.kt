/*
 * Renders one of two lists in a RecyclerView with sticky headers: StatRows for a single stat
 * column, or TopStats grouped by category. Each update method wraps header entries in an inner
 * class that implements StickyHeader, stores the mode fields and notifies the adapter. The sticky
 * layout manager reads the same rows field through an anonymous handler, and the adapter picks a
 * layout from isHeader and a binder from the concrete type.
 */
package com.selterex.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.selterex.app.ui.decorators.StatsTableDecoration
import com.selterex.library.base.model.StatRowItem
import com.selterex.library.base.model.stats.StatRow
import com.selterex.library.base.model.stats.TopStat
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * The individual player / team stat leaders table.
 */
class SingleStatTable : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Holds plain StatRow or TopStat items plus their header wrappers.
     */
    private var rows: List<StatRowItem> = listOf()
    /**
     * Only read in stat-detail mode. category is only read in top-stats mode, and each field keeps
     * its last value while the other mode is in use.
     */
    private var statIndex: Int = 0
    private var showPlayerStats: Boolean = true
    private var category: String = ""

    inner class StatsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return rows.size
        }

        override fun getItemViewType(position: Int): Int {
            // Wrapped headers report isHeader as true, so they get view type 1 and the header
            // layout.
            return if (rows[position].isHeader) 1 else 0
        }

        override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
            val data = rows[pos]
            // Wrappers are unwrapped to their original object before binding. Items of any other
            // type are left unbound.
            if (data is TopStat) {
                val rowView = holder.itemView as? SingleStatRowView
                rowView?.bindClickable(showPlayerStats, data, category)
            } else if (data is TopStatHeader) {
                val header = holder.itemView as? SingleStatHeaderRow
                header?.bindClickable(showPlayerStats, data.topStat, category)
            } else if (data is StatRow) {
                val rowView = holder.itemView as? SingleStatRowView
                rowView?.bind(data, statIndex, pos)
            } else if (data is StatRowHeader) {
                val header = holder.itemView as? SingleStatHeaderRow
                header?.bind(data.statRow, statIndex)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutRes = if (viewType == 0) R.layout.view_single_stat_row else R.layout.view_single_stat_header_row
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(layoutRes, parent, false)
            // One anonymous holder serves both view types, since binding goes through itemView.
            return object : RecyclerView.ViewHolder(view) {}
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        adapter = StatsAdapter()
        // The handler reads the rows field on each call, so it sees lists set later by the update
        // methods without being recreated.
        layoutManager = StickyLayoutManager(context, object : StickyHeaderHandler {
            override fun getAdapterData(): List<*> {
                return rows
            }
        })
        addItemDecoration(StatsTableDecoration(context))
    }

    /**
     * Wraps a StatRow so the sticky library treats it as a header, while keeping the row for
     * binding.
     */
    inner class StatRowHeader(val statRow: StatRow) : StatRowItem, StickyHeader {
        override val isHeader: Boolean = true
    }

    inner class TopStatHeader(val topStat: TopStat) : StatRowItem, StickyHeader {
        override val isHeader: Boolean = true
    }

    fun updateForStatDetails(isPlayerStats: Boolean, rows: List<StatRow>, statIndex: Int) {
        // For example, [H, A, B] with H as a header becomes [StatRowHeader(H), A, B], and A at
        // position 1 shows "1.".
        this.rows = rows.map { if (it.isHeader) StatRowHeader(it) else it }
        this.showPlayerStats = isPlayerStats
        this.statIndex = statIndex
        // Before inflation the adapter is null, so nothing is notified. The stored rows are read
        // once onFinishInflate installs the adapter.
        adapter?.notifyDataSetChanged()
    }

    fun updateForTopStats(isPlayerStats: Boolean, topStats: List<TopStat>, category: String) {
        // TopStat headers are wrapped the same way, so each category title can stick while its
        // leaders scroll.
        rows = topStats.map { if (it.isHeader) TopStatHeader(it) else it }
        this.showPlayerStats = isPlayerStats
        this.category = category
        adapter?.notifyDataSetChanged()
    }
}
