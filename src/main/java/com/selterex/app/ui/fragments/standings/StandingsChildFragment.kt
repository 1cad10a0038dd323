package com.selterex.app.ui.fragments.standings

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.selterex.app.global.BuildChannel
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.standings.StandingsTable
import com.selterex.library.base.model.Standings
import com.selterex.library.base.model.data.StandingsViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * One standings table: the page at a position of the shared standings, or (on the team screen) the
 * team's conference in the "Conferences" page with the team highlighted.
 */
class StandingsChildFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_standings_child

    private val model: StandingsViewModel by activityViewModels()
    private val teamModel: TeamViewModel by viewModels()

    /**
     * Missing arguments read as 0, which means the first page and no team.
     */
    private val position get() = arguments?.getInt(KEY_POSITION) ?: 0
    private val teamId get() = arguments?.getInt(KEY_TEAM_ID) ?: 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every update redraws, whatever its result.
        model.standingsObservable.observe(viewLifecycleOwner) {
            updateViews()
        }

        updateViews()
        // The standings screen fetches for its pages; the team screen has only this page.
        if (model.standings.isEmpty()) {
            model.fetchStandings(BuildChannel.version)
        }
    }

    private fun updateViews() {
        val team = teamModel.team(teamId)
        // A known team takes the page titled Conferences, or else the first page. Otherwise the
        // page at position is used, which is null past the end.
        val standings: Standings? = if (team != null) {
            model.standings.firstOrNull { it.title == CONFERENCES } ?: model.standings.firstOrNull()
        } else {
            model.standings.getOrNull(position)
        }
        // Nothing is drawn until standings exist; the table keeps its last content.
        standings?.let { requireView().findViewById<StandingsTable>(R.id.standingsTable).update(it, team) }
        // Empty only once a fetch has answered, so the text does not flash while loading. Its own
        // id: the standings screen finds its empty text by id, past the pages in its pager.
        requireView().findViewById<View>(R.id.standingsEmptyView).isVisible = standings == null && model.standingsObservable.value != null
    }

    companion object {
        private const val KEY_POSITION = "position"
        private const val KEY_TEAM_ID = "tid"
        private const val CONFERENCES = "Conferences"

        fun newInstance(position: Int) = StandingsChildFragment().apply {
            arguments = bundleOf(KEY_POSITION to position)
        }

        /**
         * No position is set here; the page is chosen by title instead.
         */
        fun forTeam(teamId: Int) = StandingsChildFragment().apply {
            arguments = bundleOf(KEY_TEAM_ID to teamId)
        }
    }
}
