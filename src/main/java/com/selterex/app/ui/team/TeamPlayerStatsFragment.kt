/*
 * Turns the activity-wide StatsViewModel's player categories into one flat list for
 * MultiStatsList, with each header followed by that category's rows for the team in the arguments.
 * Each stats post rebuilds the list. The observer is registered before `fetchStats`, so stats that
 * are posted at once still reach `updateViews`.
 */
package com.selterex.app.ui.team

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.selterex.app.global.BuildChannel
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.stats.MultiStatsHeader
import com.selterex.app.ui.stats.MultiStatsItem
import com.selterex.app.ui.stats.MultiStatsList
import com.selterex.library.base.model.data.StatsViewModel
import com.selterex.library.base.model.stats.StatCategory
import com.selterex.library.base.model.stats.StatRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * "Team Leaders": the team's players in each player stat category, in the order of the league's
 * leaders, with the category's last [COLUMNS] columns (its totals, e.g. yards, touchdowns).
 */
class TeamPlayerStatsFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_team_player_stats

    private val model: StatsViewModel by activityViewModels()

    /**
     * Missing arguments give team id 0.
     */
    private val teamId get() = arguments?.getInt(KEY_TEAM_ID) ?: 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.statsObservable.observe(viewLifecycleOwner) {
            updateViews()
        }
        // Kept stats are posted at once; without them the stats are fetched.
        model.fetchStats(BuildChannel.version, false)
    }

    private fun updateViews() {
        val rows = mutableListOf<Any>()
        model.stats?.players.orEmpty().forEach { category ->
            val players = category.rows.filter { (it.player?.teamId ?: it.teamId) == teamId }
            // A category with none of the team's players gets no header.
            if (players.isNotEmpty()) {
                rows.add(header(category))
                players.forEach { rows.add(item(it)) }
            }
        }
        requireView().findViewById<MultiStatsList>(R.id.multiStatsList).update(rows)
        // Also shown before any stats arrive, since the list is then empty.
        requireView().findViewById<View>(R.id.emptyView).isVisible = rows.isEmpty()
    }

    private fun header(category: StatCategory) =
        MultiStatsHeader(category.category, category.headers.takeLast(COLUMNS).map { it.shortLabel.orEmpty() })

    private fun item(row: StatRow) = MultiStatsItem(MultiStatsItem.StatItem(
        name = row.player?.name.orEmpty(),
        position = row.player?.position.orEmpty(),
        stats = row.values.orEmpty().takeLast(COLUMNS),
        externalId = row.player?.externalId.orEmpty()
    ))

    companion object {
        private const val KEY_TEAM_ID = "tid"
        /** The stat cells of a row (view_stat_multi_item_row). */
        private const val COLUMNS = 3

        fun newInstance(teamId: Int) = TeamPlayerStatsFragment().apply {
            arguments = bundleOf(KEY_TEAM_ID to teamId)
        }
    }
}
