/*
 * Shows teams from the fragment's TeamViewModel in a RecyclerView whose adapter reads the `teams`
 * field, which only `updateViews` rebuilds: temporary teams are dropped, the rest are filtered by
 * the stored query and sorted by full name. The search box and outside callers both go through
 * `searchMade`, which stores the query and redraws, and each post of the teams observable redraws
 * too. Each row calls `toggleFavorite`, updates the notification channels, logs the change and
 * then redraws its star.
 */
package com.selterex.app.ui.team

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R as AppR
import com.selterex.app.analytics.AdAnalytics
import com.selterex.app.notification.PushNotificationManager
import com.selterex.app.ui.activities.NotificationActivity
import com.selterex.app.ui.activities.TeamActivity
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.views.TeamFavoriteView
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.data.TeamViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * All teams, narrowed by the search text, each with its favourite and alarm toggles; a tap opens
 * the team. In MainActivity it sets the toolbar; in TeamListActivity ([newInstance] with true) the
 * activity has its own.
 */
class TeamListFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_team_list

    private val model: TeamViewModel by viewModels()

    /**
     * Missing arguments count as false, so a fragment made without `newInstance` sets the
     * MainActivity toolbar.
     */
    private val asActivity get() = arguments?.getBoolean(KEY_AS_ACTIVITY) ?: false

    /**
     * The field outlives the view, so a recreated view gets the earlier search back; `searchMade`
     * keeps it trimmed.
     */
    private var query = ""
    private var teams: List<Team> = emptyList()

    /**
     * Looked up from the current view on each use, so it throws when there is no view;
     * `searchMade` checks for one first.
     */
    private val searchView get() = requireView().findViewById<SearchView>(AppR.id.j2)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!asActivity) {
            mainActivity?.updateToolbar(R.string.title_teams)
        }

        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = ListAdapter()
        }

        // The text is put back before the listener is attached, so restoring it does not call
        // `searchMade`.
        searchView.setQuery(query, false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String): Boolean {
                searchMade(text)
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(text: String): Boolean {
                searchMade(text)
                return true
            }
        })

        // Favourites change here and on the team screen.
        model.teamsObservable.observe(viewLifecycleOwner) {
            updateViews()
        }
        // Also called directly, so the list is filled even before the observable posts a value.
        updateViews()
    }

    override fun onResume() {
        super.onResume()
        // Alarms may have been set on the notification screen.
        view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
    }

    /** Shows the teams whose name contains [query] (any case); a blank query shows all. */
    fun searchMade(query: String) {
        // The comparison below uses the untrimmed argument. Typing "abc " stores "abc" but leaves
        // "abc " in the box, so the user's text is not rewritten.
        this.query = query.trim()
        // Before the view exists, only the query is kept; `onViewCreated` later copies it into the
        // box.
        if (view == null) return
        if (searchView.query.toString() != query) {
            searchView.setQuery(query, false)
        }
        updateViews()
    }

    private fun updateViews() {
        // An empty query keeps every non-temporary team. Otherwise a team stays when its full or
        // short name contains the query, ignoring case.
        teams = model.teams.filter { team ->
            !team.isTemporary && (query.isEmpty() || listOf(team.fullName, team.shortName).any { it.contains(query, true) })
        }.sortedBy { it.fullName }
        requireView().findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
    }

    private inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Reads `teams` at call time, so `teams` must only change together with a
         * `notifyDataSetChanged` call.
         */
        override fun getItemCount() = teams.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_team_favorite, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val team = teams[position]
            // Relies on `view_team_favorite` having a TeamFavoriteView as its root.
            val row = holder.itemView as TeamFavoriteView
            row.bind(team, View.OnClickListener {
                team.toggleFavorite()
                PushNotificationManager.updateTeamChannels(requireContext())
                AdAnalytics.logFavoriteToggled(team)
                // The star is set from the team's state after the toggle, not flipped, so it
                // matches the model.
                row.setFavorite(team.isFavorite)
            }, View.OnClickListener {
                NotificationActivity.startForTeam(team, activity)
            })
            row.setOnClickListener { TeamActivity.start(team.id, requireContext()) }
        }
    }

    companion object {
        private const val KEY_AS_ACTIVITY = "as_activity"

        fun newInstance(asActivity: Boolean) = TeamListFragment().apply {
            arguments = bundleOf(KEY_AS_ACTIVITY to asActivity)
        }
    }
}
