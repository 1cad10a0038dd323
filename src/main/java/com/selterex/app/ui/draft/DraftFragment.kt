/*
 * Shows the draft picks that match the saved DraftFilter, with a round header above each round.
 * Each onResume reads the filter again, sets the toolbar title, rebuilds the list from the picks
 * already held, and asks DraftViewModel to refresh. The observer stores the new picks and rebuilds
 * the list again. items mixes Int round headers with DraftPick rows, and the adapter tells them
 * apart by type.
 */
package com.selterex.app.ui.draft

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.global.BuildChannel
import com.selterex.app.model.Settings
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.library.base.model.DraftPick
import com.selterex.library.base.model.data.DraftViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * The draft board: every pick in order under its round, narrowed by the saved [DraftFilter]. The
 * toolbar's filter icon opens DraftFilterActivity through MainActivity.
 */
class DraftFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_draft

    private val model: DraftViewModel by viewModels()
    private val teamModel: TeamViewModel by viewModels()

    private var picks: List<DraftPick> = emptyList()
    /** Whether the first refresh has answered (until then the empty text stays hidden). */
    private var answered = false
    /** Round numbers (headers) and picks. */
    private var items: List<Any> = emptyList()
    private var filter = DraftFilter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = ListAdapter()
        }

        model.draftPicks.observe(viewLifecycleOwner) { result ->
            mainActivity?.hideToolbarSync()
            // Set even when the refresh fails, so the empty text can appear once there is an
            // answer.
            answered = true
            // A failed refresh keeps the board already shown.
            result.getOrNull()?.let { picks = it }
            updateViews()
        }
    }

    override fun onResume() {
        super.onResume()
        // The filter may have changed in DraftFilterActivity.
        filter = DraftFilter.read(requireContext())
        mainActivity?.updateToolbarForDraftList(title())
        // Applies a changed filter to the picks already held. Before the first answer there are
        // none to filter.
        if (answered) {
            updateViews()
        }
        model.refreshDraft(BuildChannel.version)
        mainActivity?.showToolbarSync()
    }

    private fun title(): String {
        // A round filter takes precedence for the title. With no round, the team's name is used,
        // and if teamModel finds no team for the id, the plain draft title is shown.
        if (filter.round > 0) return getString(R.string.draft_round, filter.round)
        val team = teamModel.team(filter.teamId) ?: return getString(R.string.draft_title)
        return if (Settings.instance.showLongTeamNames) team.fullName else team.name
    }

    private fun updateViews() {
        val list = mutableListOf<Any>()
        // 0 matches no pick's round, so the first pick always gets a header. For example, rounds
        // 1, 1, 2 give [1, pick, pick, 2, pick]. Picks out of order would repeat a header.
        var round = 0
        // The picks come in order, so a round's header goes above its first pick.
        picks.filter { filter.matches(it) }.forEach { pick ->
            if (pick.round != round) {
                round = pick.round
                list.add(round)
            }
            list.add(pick)
        }
        items = list
        requireView().findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        // The empty text stays hidden until an answer arrives, even while items is empty.
        requireView().findViewById<TextView>(R.id.emptyView).isVisible = answered && items.isEmpty()
    }

    private inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        /**
         * Anything that is not a pick is an Int round header, which gets view type 1.
         */
        override fun getItemViewType(position: Int) = if (items[position] is DraftPick) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 0) R.layout.view_draft_item else R.layout.view_filter_header
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is DraftPick -> (holder.itemView as DraftItemView).pick = item
                is Int -> (holder.itemView as TextView).text = getString(R.string.draft_round, item)
            }
        }
    }
}
