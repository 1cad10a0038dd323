/*
 * Fills the game's matchup tab from the game held by the activity's shared GameViewModel. It shows
 * both teams, a kickoff line, and TV, radio and odds lines, each according to Settings. It draws
 * once when the view is created and again each time gameObservable delivers a non-null game. A
 * failed or empty result leaves the last drawing in place.
 */
package com.selterex.app.ui.fragments.game

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.TeamActivity
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.library.base.extensions.toDateDisplay
import com.selterex.library.base.extensions.toTimeDisplay
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.data.GameViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * The game's overview tab: both teams with their records, the kickoff, and TV, radio and odds as
 * the settings ask for the game screen.
 */
class MatchupFragment : BaseFragment() {

    override val layoutResourceId: Int
        get() = R.layout.fragment_game_matchup

    private val model: GameViewModel by activityViewModels()
    /**
     * A getter, so each use reads the model's current game.
     */
    private val game get() = model.game

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.gameObservable.observe(viewLifecycleOwner) { result ->
            if (result.getOrNull() != null) {
                updateViews()
            }
        }

        // Draws right away with whatever game the model already holds, without waiting for the
        // observer.
        updateViews()
    }

    private fun updateViews() {
        bindTeam(R.id.matchupAwayView, game.awayTeam, false)
        bindTeam(R.id.matchupHomeView, game.homeTeam, true)

        // The date, a bullet, and then one of three things: the status for a cancelled or
        // postponed game, TBD, or the time.
        val start = StringBuilder(game.start.toDateDisplay(requireContext())).append(" \u2022 ")
        start.append(when {
            // Cancelled or postponed is checked first, so such a game shows its status even when
            // its time is TBD.
            game.isCancelledOrPostponed -> game.statusDisplay(requireContext(), false)
            game.isTimeTBD -> getString(com.selterex.library.base.R.string.lib_status_tbd)
            else -> game.start.toTimeDisplay(requireContext())
        })
        textView(R.id.matchupStartView).text = "${getString(R.string.matchup_kickoff)}: $start"

        bindLine(R.id.matchupTvView, R.string.matchup_tv, if (Settings.instance.showTvOnGameScreen) game.tv else null)
        bindLine(R.id.matchupRadioView, R.string.matchup_radio, if (Settings.instance.showRadioOnGameScreen) game.radio else null)
        bindLine(R.id.matchupOddsView, R.string.matchup_odds, oddsText(game))
    }

    private fun oddsText(game: Game): String? {
        // Returning null hides the odds line through bindLine.
        if (!Settings.instance.showOdds || !game.hasOdds || game.isCancelledOrPostponed) return null
        val odds = game.odds ?: return null
        // Drops null and blank parts. A spread and total with no moneyline give "spread • total".
        // If every part is blank, the result is an empty string, which hides the line.
        return listOfNotNull(odds.spread, odds.moneyline, odds.total).filter { it.isNotBlank() }.joinToString(" \u2022 ")
    }

    private fun bindTeam(viewId: Int, team: Team?, isHome: Boolean) {
        val view = textView(viewId)
        if (team == null) {
            view.text = ""
            return
        }
        // Preseason games show only the name, without a record.
        view.text = if (game.isPreseason) team.fullNameBreak else "${team.fullNameBreak}\n${team.getRecordForGame(game, isHome)}"
        // The logo is 48 dp in pixels; at a density of 2.0 that is 96 px. With logos turned off,
        // any drawable is removed.
        val logo = if (Settings.instance.showLogos) team.logoSized(requireContext(), (48 * resources.displayMetrics.density).toInt()) else null
        view.setCompoundDrawables(null, logo, null, null)
        // Tapping a team opens its team screen.
        view.setOnClickListener { TeamActivity.start(team.id, requireContext()) }
    }

    /** A "Label: value" line, hidden when there is no value. */
    private fun bindLine(viewId: Int, label: Int, value: String?) {
        val view = textView(viewId)
        // Blank counts as no value, so a whitespace-only value also hides the line.
        view.isVisible = !value.isNullOrBlank()
        view.text = "${getString(label)}: $value"
    }

    private fun textView(viewId: Int) = requireView().findViewById<AppCompatTextView>(viewId)

    companion object {
        fun newInstance() = MatchupFragment()
    }
}
