/*
 * Shows the rows `teamStats` returns for the team in the arguments in a TeamPlayerStatsTable,
 * redrawn on each post from the activity-wide StatsViewModel. `fetchStats` runs after the observer
 * is registered, so an immediate post is not missed.
 */
package com.selterex.app.ui.team

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.selterex.app.global.BuildChannel
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.stats.TeamPlayerStatsTable
import com.selterex.library.base.model.data.StatsViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * The team's numbers in each team stat category, with its league rank in each.
 */
class TeamStatsFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_team_stats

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
        // With no stats loaded yet, the list is empty, so the table is given no rows and the empty
        // view shows.
        val rows = model.stats?.teamStats(teamId).orEmpty()
        requireView().findViewById<TeamPlayerStatsTable>(R.id.teamStatsTable).update(rows)
        requireView().findViewById<View>(R.id.emptyView).isVisible = rows.isEmpty()
    }

    companion object {
        private const val KEY_TEAM_ID = "tid"

        fun newInstance(teamId: Int) = TeamStatsFragment().apply {
            arguments = bundleOf(KEY_TEAM_ID to teamId)
        }
    }
}
