/*
 * Shows stat rows in a RecyclerView in which category headers stay pinned at the top while their
 * values scroll beneath them. update turns paired header and value StatRow input into a flat list
 * of CategoryHeaderRow and StatValueRow items and stores it in rows. StatsAdapter and the sticky
 * layout manager both read that same rows field. The adapter is only set in onFinishInflate, so an
 * update made before inflation finishes does not notify any adapter.
 */
package com.selterex.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.selterex.app.R as AppR
import com.selterex.app.ui.decorators.StatsTableDecoration
import com.selterex.library.base.extensions.ordinalNumber
import com.selterex.library.base.model.StatRowItem
import com.selterex.library.base.model.stats.StatRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/** Stat table for showing team stats and individual player stats. */
class TeamPlayerStatsTable : RecyclerView {

    /**
     * Flattened display list shared by the adapter and the sticky header handler; update replaces
     * it as a whole rather than changing it in place.
     */
    private var rows: List<StatRowItem> = emptyList()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()

        val adapter = StatsAdapter()
        setAdapter(adapter)

        // Returns the current rows field on every call, so the layout manager sees each list that
        // update sets later; items that implement StickyHeader (here only CategoryHeaderRow) are
        // the ones pinned.
        val dataProvider = object : StickyHeaderHandler {
            override fun getAdapterData(): List<*> = rows
        }

        val layoutManager = StickyLayoutManager(context, dataProvider)
        setLayoutManager(layoutManager)

        addItemDecoration(
                StatsTableDecoration(context)
        )
    }

    /** Rows come in pairs: a header row followed by the row holding its values. */
    fun update(rows: List<StatRow>) {
        val list = mutableListOf<StatRowItem>()
        var index = 0
        // Steps two rows at a time, and index < lastIndex keeps index + 1 in range, so an odd
        // trailing row is dropped: with 5 rows the pairs (0,1) and (2,3) are read and row 4 is
        // skipped, while 0 or 1 rows add nothing.
        while (index < rows.lastIndex && rows.size > 1) {
            val firstRow = rows[index]
            val secondRow = rows[index + 1]
            // A pair is used only as header then non-header; any other pair is skipped, but the
            // next pair still starts at index + 2.
            if (firstRow.isHeader && !secondRow.isHeader) {
                // Header and value counts must match; two null lists also compare equal, which
                // adds a category header with no value rows.
                if (firstRow.headers?.size == secondRow.values?.size) {
                    list.add(
                            CategoryHeaderRow(
                                    label = if (firstRow.category.isNullOrBlank()) "Stat" else firstRow.category ?: "Stat"
                            )
                    )
                    // One value row per column, with the label from the header's longLabel, the
                    // value from the same column of the second row, and rank 0 when ranks is null
                    // or too short, e.g. 3 values with 2 ranks gives the third row rank 0.
                    repeat(firstRow.headers?.size ?: 0) { column ->
                        list.add(
                                StatValueRow(
                                        label = firstRow.headers?.get(column)?.longLabel.orEmpty(),
                                        value = secondRow.values?.get(column).orEmpty(),
                                        rank = secondRow.ranks?.getOrNull(column) ?: 0
                                )
                        )
                    }
                }
            }
            index += 2
        }
        this.rows = list
        // The whole list is swapped, so every item is rebound.
        adapter?.notifyDataSetChanged()
    }

    inner class StatsAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int = rows.size

        /**
         * Type 1 marks a header and 0 a value row; onCreateViewHolder picks its layout by these
         * same numbers.
         */
        override fun getItemViewType(position: Int) = if (rows[position].isHeader) {
            1
        } else {
            0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutResId = if (viewType == 0) {
                R.layout.view_team_player_stat_row
            } else {
                R.layout.view_single_stat_header_row
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
            val item = rows[pos]
            when (item) {
                is StatValueRow -> {
                    // Cells are looked up by id on every bind because the holder keeps no view
                    // references.
                    holder.itemView.findViewById<AppCompatTextView>(AppR.id.labelCell).text = item.label
                    // The rank is shown through ordinalNumber.
                    holder.itemView.findViewById<AppCompatTextView>(AppR.id.rankCell).text = item.rank.ordinalNumber
                    holder.itemView.findViewById<AppCompatTextView>(AppR.id.statCell).text = item.value
                }
                is CategoryHeaderRow -> {
                    (holder.itemView as SingleStatHeaderRow).bind(item.label)
                }
            }
        }
    }

    inner class StatValueRow(
            val label: String,
            val value: String,
            val rank: Int
    ) : StatRowItem {
        override val isHeader: Boolean = false
    }

    inner class CategoryHeaderRow(
            val label: String
    ) : StatRowItem, StickyHeader {
        override val isHeader: Boolean = true
    }
}
