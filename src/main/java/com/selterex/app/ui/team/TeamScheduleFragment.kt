package com.selterex.app.ui.team

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.data.GameListViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * The team's games in the order they are played, with its bye week in place; a tap opens the
 * game. The list opens at the team's next game.
 */
class TeamScheduleFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_team_schedule

    /**
     * Both models are scoped to this fragment.
     */
    private val model: GameListViewModel by viewModels()
    private val teamModel: TeamViewModel by viewModels()

    private val teamId get() = arguments?.getInt(KEY_TEAM_ID) ?: 0

    private var team: Team? = null
    /** Games, and the bye week's number. */
    private var items: List<Any> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = ListAdapter()
        }
        // The items must exist before the next game can be found.
        updateViews()

        // At index 0, or with none found (-1), the list stays at the top.
        val next = items.indexOfFirst { it is Game && !it.isCompleteOrCancelled }
        if (next > 0) {
            view.findViewById<RecyclerView>(R.id.list).scrollToPosition(next)
        }
    }

    override fun onResume() {
        super.onResume()
        // Scores and alarms may have changed while the game screens were open.
        updateViews()
    }

    private fun updateViews() {
        team = teamModel.team(teamId)
        // 0 means the team has no bye week.
        val byeWeek = team?.byeWeek ?: 0
        val list = mutableListOf<Any>()
        for (game in model.gamesForTeam(teamId)) {
            // The bye goes just above the game of the week after it.
            if (byeWeek > 0 && game.week == "Week ${byeWeek + 1}") {
                list.add(byeWeek)
            }
            list.add(game)
        }
        items = list
        requireView().findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        // The bye alone never shows, since it is added only before a game.
        requireView().findViewById<View>(R.id.emptyView).isVisible = items.isEmpty()
    }

    private inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        // A row that showed the bye keeps its views hidden, so the bye has its own view type.
        override fun getItemViewType(position: Int) = if (items[position] is Game) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_team_game, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = holder.itemView as TeamGameView
            when (val item = items[position]) {
                is Game -> {
                    // A game row is set only once the team is known.
                    team?.let { row.setGame(item, it) }
                    row.setOnClickListener { GameActivity.start(item.id, requireContext()) }
                }
                is Int -> row.showByeWeek(item)
            }
        }
    }

    companion object {
        private const val KEY_TEAM_ID = "tid"

        fun newInstance(teamId: Int) = TeamScheduleFragment().apply {
            arguments = bundleOf(KEY_TEAM_ID to teamId)
        }
    }
}
