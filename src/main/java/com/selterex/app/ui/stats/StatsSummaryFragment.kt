package com.selterex.app.ui.stats

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.library.base.model.data.StatsViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * One page of the stat leaders: the top players (or teams, following the shared model) in each
 * column of the category at this page's position.
 */
class StatsSummaryFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_stats_summary

    /**
     * Shared with the activity, so every page and the player/team toggle use the same stats and
     * setting.
     */
    private val model: StatsViewModel by activityViewModels()

    /**
     * Missing arguments give page 0.
     */
    private val position get() = arguments?.getInt(KEY_POSITION) ?: 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.statsObservable.observe(viewLifecycleOwner) {
            updateViews()
        }
        // The pager keeps its pages when the player/team toggle changes, so each page redraws
        // itself.
        model.showPlayerStatsObserver.observe(viewLifecycleOwner) {
            updateViews()
        }
    }

    private fun updateViews() {
        // Nothing is drawn until stats exist, or when this page's position is past the list of
        // categories.
        val stats = model.stats ?: return
        val isPlayers = model.showPlayerStats
        val category = (if (isPlayers) stats.playerCategories else stats.teamCategories).getOrNull(position) ?: return
        val topStats = if (isPlayers) stats.topPlayerStats(category) else stats.topTeamStats(category)
        // Called only from observers bound to the view's lifecycle, so the view exists here.
        requireView().findViewById<SingleStatTable>(R.id.statsTable).updateForTopStats(isPlayers, topStats, category)
    }

    companion object {
        private const val KEY_POSITION = "position"

        /**
         * The position goes in the arguments so it survives the fragment being recreated.
         */
        fun newInstance(position: Int) = StatsSummaryFragment().apply {
            arguments = bundleOf(KEY_POSITION to position)
        }
    }
}
