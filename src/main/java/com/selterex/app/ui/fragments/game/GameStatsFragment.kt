/*
 * Shows game-level stats for the game in the activity-scoped GameViewModel: a line score table and
 * a comparison table, both built from the boxscore. updateViews runs once in onViewCreated and
 * again on every non-null gameObservable result. Each table is bound and shown only when its data
 * exists. A single empty-state text appears when neither table has data.
 */
package com.selterex.app.ui.fragments.game

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.stats.comparison.ComparisonTable
import com.selterex.app.ui.views.LinescoreTable
import com.selterex.library.base.model.data.GameViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class GameStatsFragment : BaseFragment() {

    private val model by activityViewModels<GameViewModel>()

    private val game
        get() = model.game

    override val layoutResourceId: Int
        get() = R.layout.fragment_game_stats

    /**
     * Looked up on every access; the safe cast yields null when the view is not a LinescoreTable,
     * and the safe calls that follow then do nothing.
     */
    private val lineScoreTable
        get() = requireView().findViewById<View>(R.id.linescoreTable) as? LinescoreTable

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.gameObservable.observe(
            viewLifecycleOwner,
            Observer { result ->
                if (result.getOrNull() != null) {
                    updateViews()
                }
            }
        )

        updateViews()
    }

    fun updateViews() {
        val hasLineScore = game.boxscore?.linescore?.let { lineScore ->
            lineScoreTable?.bindColumns(lineScore)
            lineScoreTable?.visibility = View.VISIBLE
            // The block's last expression becomes hasLineScore, so a non-null linescore yields
            // true.
            true
        } ?: run {
            lineScoreTable?.visibility = View.GONE
            false
        }

        // Either the game stats or the line score count as content
        val hasStats = game.boxscore?.gameStats?.let {
            requireView().findViewById<ComparisonTable>(R.id.comparisonTable)?.update(it)
            requireView().findViewById<ComparisonTable>(R.id.comparisonTable)?.visibility = View.VISIBLE
            true
        } ?: run {
            requireView().findViewById<ComparisonTable>(R.id.comparisonTable)?.visibility = View.GONE
            // With gameStats null but a linescore present, the comparison table hides, hasStats is
            // still true and the container stays visible.
            hasLineScore
        }

        if (!hasStats) {
            // A started game gets empty_string and an unstarted one gets game_empty_stats.
            requireView().findViewById<AppCompatTextView>(R.id.emptyText)?.setText(
                if (game.hasStarted) {
                    R.string.empty_string
                } else {
                    R.string.game_empty_stats
                }
            )
        }

        // The container and the empty text always take opposite visibilities.
        requireView().findViewById<LinearLayout>(R.id.statsContainer)?.visibility = if (hasStats) {
            View.VISIBLE
        } else {
            View.GONE
        }

        requireView().findViewById<AppCompatTextView>(R.id.emptyText)?.visibility = if (hasStats) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    companion object {
        fun newInstance() = GameStatsFragment()
    }
}
