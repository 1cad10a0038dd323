/*
 * Lists the game's scoring plays, collected from every drive of the shared GameViewModel's game,
 * with a header each time the period changes. The list is rebuilt when the view is created and on
 * each non-null game result. items mixes String headers with FootballPlay rows, and the adapter
 * tells them apart by type. Rows are bound through DrivePlayView, with the score after the play
 * added when both scores are known.
 */
package com.selterex.app.ui.fragments.game

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R as AppR
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.game.DrivePlayView
import com.selterex.library.base.model.League
import com.selterex.library.base.model.data.GameViewModel
import com.selterex.library.base.model.football.FootballPlay
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * The scoring summary: the game's scoring plays in the order they happened, under their quarter,
 * each with the score after it.
 */
class ScoresFragment : BaseFragment() {

    override val layoutResourceId: Int
        get() = R.layout.fragment_game_scores

    private val model: GameViewModel by activityViewModels()
    private val game get() = model.game

    /** Quarter labels and scoring plays. */
    private var items: List<Any> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = ListAdapter()
        }

        model.gameObservable.observe(viewLifecycleOwner) { result ->
            if (result.getOrNull() != null) {
                updateViews()
            }
        }

        updateViews()
    }

    private fun updateViews() {
        val list = mutableListOf<Any>()
        var lastPeriod: String? = null
        // If plays or drives are null, nothing is added and the empty view is shown. A null
        // scoringPlay counts as not scoring.
        game.plays?.drives?.flatMap { it.plays }?.filter { it.scoringPlay == true }?.forEach { play ->
            val period = League.periodOrdinal(play.quarter, game.leagueId)
            // A header is added only when the period changes, so plays must arrive in game order
            // for each period to get a single header.
            if (period != lastPeriod) {
                lastPeriod = period
                // A period that is empty or ends in "OT" is used as it is; any other gets "
                // Quarter" appended.
                list.add(if (period.isEmpty() || period.endsWith("OT")) period else "$period Quarter")
            }
            list.add(play)
        }
        items = list
        requireView().findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        // Also shown before the game has loaded, since then there are no plays.
        requireView().findViewById<View>(R.id.empty).isVisible = items.isEmpty()
    }

    /**
     * Both scores are needed. With short names AWY and HOM this gives "AWY 7, HOM 3"; a missing
     * team leaves its name empty.
     */
    private fun scoreLine(play: FootballPlay): String? {
        val away = play.awayScore ?: return null
        val home = play.homeScore ?: return null
        return "${game.awayTeam?.shortName.orEmpty()} $away, ${game.homeTeam?.shortName.orEmpty()} $home"
    }

    private inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = if (items[position] is FootballPlay) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 0) R.layout.view_drive_play else R.layout.view_scoring_header
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is FootballPlay -> {
                    (holder.itemView as DrivePlayView).bindPlay(item, game.leagueId)
                    scoreLine(item)?.let { score ->
                        holder.itemView.findViewById<TextView>(AppR.id.descriptionView).append("\n$score")
                    }
                }
                is String -> (holder.itemView as TextView).text = item
            }
        }
    }

    /**
     * The fragment takes no arguments and reads everything from the activity's GameViewModel.
     */
    companion object {
        fun newInstance() = ScoresFragment()
    }
}
