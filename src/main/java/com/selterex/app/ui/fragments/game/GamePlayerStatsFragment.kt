/*
 * Shows per-team player stat tables for the game held in the activity-scoped GameViewModel. A
 * toggle switches between the home and away tables, and an empty-state text stands in when the
 * boxscore has no player stats. A notable-pitchers panel is inflated from a ViewStub once a
 * winning pitcher is known. onViewCreated finds the views, selects the away toggle by default and
 * renders at once. It then re-renders on every non-null gameObservable result. The chosen toggle
 * id is saved in the Bundle, and onViewStateRestored runs after onViewCreated, so a restored
 * choice replaces the default.
 */
package com.selterex.app.ui.fragments.game

import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.selterex.app.ui.ToggleView
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.stats.StatsScrollingTable
import com.selterex.app.ui.views.GameBaseballNotablePitchersView
import com.selterex.app.ui.views.SelectionListener
import com.selterex.app.ui.views.ToggleLayout
import com.selterex.library.base.model.data.GameViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class GamePlayerStatsFragment : BaseFragment() {

    /**
     * Scoped to the activity, so sibling fragments of the same activity share one model; the game
     * getter reads model.game on each access and so always sees the latest game.
     */
    private val model by activityViewModels<GameViewModel>()

    private val game
        get() = model.game

    override val layoutResourceId: Int
        get() = R.layout.fragment_game_player_stats

    /**
     * These fields refer to views of the current fragment view and are reassigned in
     * onViewCreated, each time a view is created.
     */
    private var awayStatsTable: StatsScrollingTable? = null
    private var homeStatsTable: StatsScrollingTable? = null
    private var notablePitchersView: GameBaseballNotablePitchersView? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // A fragment whose view is destroyed has no toggle to save.
        view?.findViewById<ToggleLayout>(R.id.toggleLayout)?.let {
            outState.putInt(keySelectedId, it.selectedId)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The casts throw unless the layout supplies StatsScrollingTable views at these ids.
        homeStatsTable = requireView().findViewById<View>(R.id.homeStatsTable) as StatsScrollingTable
        awayStatsTable = requireView().findViewById<View>(R.id.awayStatsTable) as StatsScrollingTable
        // Hiding the home table matches the away toggle selected below, so only one table shows at
        // first.
        homeStatsTable?.visibility = View.GONE
        // A recreated view has its stub again; the pitchers view of the earlier view is dropped.
        notablePitchersView = null

        requireView().findViewById<ToggleView>(R.id.homeToggle)!!.let {
            it.text = game.homeTeamName
        }

        requireView().findViewById<ToggleView>(R.id.awayToggle)!!.let {
            it.text = game.awayTeamName
        }

        requireView().findViewById<ToggleLayout>(R.id.toggleLayout)!!.let {
            // Each toggle selection passes the chosen ToggleView's id to toggleStats, which maps
            // it to a table.
            it.setSelection(requireView().findViewById<ToggleView>(R.id.awayToggle)!!.id, object : SelectionListener {
                override fun onSelected(view: ToggleView) {
                    toggleStats(view.id)
                }
            })
        }

        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed; a
        // result whose getOrNull is null leaves the last rendering in place.
        model.gameObservable.observe(
            viewLifecycleOwner,
            Observer { result ->
                if (result.getOrNull() != null) {
                    updateViews()
                }
            }
        )

        // Renders the game already in the model without waiting for the next emission.
        updateViews()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // The Bundle is null on a first creation, so the away default stays; otherwise the tables
        // are switched first and then the toggle is synced to the same id.
        savedInstanceState?.let { state ->
            state.getInt(keySelectedId).let {
                toggleStats(it)
                requireView().findViewById<ToggleLayout>(R.id.toggleLayout)!!.selectedId = it
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            // Becoming visible notifies only the away table; before a view exists the field is
            // null and the call is skipped.
            awayStatsTable?.onShown(lifecycleScope)
        }
    }

    fun updateViews() {
        // A missing boxscore counts the same as a boxscore whose hasPlayerStats is false.
        val hasPlayerStats = game.boxscore?.hasPlayerStats == true

        if (hasPlayerStats) {
            // Each side is updated on its own, so a side with null stats keeps whatever it showed
            // before.
            game.boxscore?.homePlayerStats?.let {
                homeStatsTable?.setStats(it)
            }

            game.boxscore?.awayPlayerStats?.let {
                awayStatsTable?.setStats(it)
            }
        } else {
            // A started game gets empty_string and an unstarted one gets game_empty_player_stats;
            // the text only becomes visible further below.
            requireView().findViewById<AppCompatTextView>(R.id.emptyText)?.setText(
                if (game.hasStarted) {
                    R.string.empty_string
                } else {
                    R.string.game_empty_player_stats
                }
            )
        }

        // The stats container and the empty text always take opposite visibilities.
        requireView().findViewById<LinearLayout>(R.id.statsContainer)?.visibility = if (hasPlayerStats) {
            View.VISIBLE
        } else {
            View.GONE
        }

        requireView().findViewById<AppCompatTextView>(R.id.emptyText)?.visibility = if (hasPlayerStats) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // The pitchers view is inflated from its stub the first time a winning pitcher is known
        game.listComplete?.winningPitcher?.let {
            // ViewStub.inflate replaces the stub in the hierarchy, so a second lookup of the stub
            // would find nothing and the assertion would throw; the null check keeps inflation to
            // once per view.
            if (notablePitchersView == null) {
                notablePitchersView =
                    requireView().findViewById<ViewStub>(R.id.notablePitchersStub)!!.inflate() as GameBaseballNotablePitchersView
            }

            // Only the winning pitcher is required; the losing and saving pitchers may be null.
            notablePitchersView?.bindPitchers(
                it,
                game.listComplete?.losingPitcher,
                game.listComplete?.savingPitcher
            )
            notablePitchersView?.visibility = View.VISIBLE
        } ?: run {
            // If no winning pitcher is known and the stub was never inflated, the field is null
            // and nothing happens.
            notablePitchersView?.visibility = View.GONE
        }
    }

    private fun toggleStats(viewId: Int) {
        // The id is compared with each toggle's id: R.id.homeToggle gives home VISIBLE and away
        // GONE, and R.id.awayToggle gives the reverse.
        homeStatsTable?.visibility = if (viewId == R.id.homeToggle) {
            View.VISIBLE
        } else {
            View.GONE
        }

        awayStatsTable?.visibility = if (viewId == R.id.awayToggle) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    companion object {
        /**
         * The Bundle key under which onSaveInstanceState stores the selected toggle id.
         */
        const val keySelectedId = "sid"

        /**
         * Takes no arguments, because all data comes from the shared GameViewModel.
         */
        fun newInstance() = GamePlayerStatsFragment()
    }
}
