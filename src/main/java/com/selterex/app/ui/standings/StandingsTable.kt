/*
 * Shows standings as a RecyclerView with sticky header rows. update turns the Standings rows into
 * items, optionally cut down to one team's conference section, and wraps header rows in
 * HeaderItem. The sticky layout manager reads that same items list through getAdapterData, and the
 * adapter builds a header or data row view for each item. team and hasRanks are shared state read
 * during binding; the layout manager, adapter and decoration are installed in onFinishInflate.
 */
package com.selterex.app.ui.standings

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.selterex.app.ui.decorators.StatsTableDecoration
import com.selterex.library.base.model.Standings
import com.selterex.library.base.model.StandingsRow
import com.selterex.library.base.model.StandingsTableItem
import com.selterex.library.base.model.Team
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class StandingsTable : RecyclerView {

    /**
     * Implements StickyHeader, which the sticky layout manager uses to tell which items to pin,
     * and gives header rows their own view type.
     */
    class HeaderItem(val row: StandingsRow) : StandingsTableItem, StickyHeader

    var team: Team? = null
    var hasRanks: Boolean = false
    var items: List<StandingsTableItem> = emptyList()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The handler returns the items property itself, so after update replaces the list the
        // manager sees the new one.
        layoutManager = StickyLayoutManager(context, object : StickyHeaderHandler {
            override fun getAdapterData(): List<*> {
                return items
            }
        })
        adapter = ListAdapter()
        addItemDecoration(StatsTableDecoration(context))
    }

    fun update(standings: Standings, team: Team? = null) {
        // When rows is null, nothing changes: team, items and hasRanks keep their old values.
        standings.rows?.also { rows ->
            this.team = team
            this.items = if (team == null) {
                rows
            } else {
                // Keep only the team's conference section, up to the next header row
                var inTeamSection = false
                val newRows = ArrayList<StandingsRow>()
                for (row in rows) {
                    if (!inTeamSection && row.conferenceId == team.conferenceId) {
                        inTeamSection = true
                        newRows.add(row)
                        continue
                    }
                    if (inTeamSection && row.isHeaderRow) {
                        break
                    }
                    if (inTeamSection) {
                        newRows.add(row)
                    }
                }
                newRows
            }.map {
                if (it.isHeaderRow) {
                    HeaderItem(it)
                } else {
                    it
                }
            }

            // A null hasRanks counts as false.
            this.hasRanks = standings.hasRanks == true
            // A full refresh, since items is replaced wholesale rather than edited.
            adapter?.notifyDataSetChanged()
        }
    }

    inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * 1 marks header items and 0 data rows; onCreateViewHolder maps the same numbers to
         * layouts.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is HeaderItem -> 1
                else -> 0
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Safe casts leave a view of an unexpected class unbound. The highlight flag is
            // team?.id compared with the row's teamId.
            when (val item = items[position]) {
                is HeaderItem -> (holder.itemView as? StandingsHeaderRowView)?.bindRow(item.row, hasRanks)
                else -> (holder.itemView as? StandingsRowView)?.bindRow(item as StandingsRow, hasRanks, team?.id == item.teamId)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = when (viewType) {
                // Header and data rows use separate layouts, matching the view classes that
                // onBindViewHolder casts to.
                1 -> R.layout.view_standings_header_row
                else -> R.layout.view_standings_row
            }

            return ItemViewHolder(this, layout, parent,  LayoutInflater.from(context).inflate(layout, parent, false))
        }
    }
}
