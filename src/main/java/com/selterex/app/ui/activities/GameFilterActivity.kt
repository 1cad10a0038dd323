/*
 * Shows a searchable list of conferences, divisions and teams that the user taps to build a set of
 * game filters. onCreate copies the filters held by GameFilterViewModel into selectedFilters.
 * updateItems then rebuilds items from league and team data, and both FilterAdapter and the sticky
 * layout manager read that list. A tap toggles an entry in selectedFilters and redraws only that
 * row. onDestroy writes the working set back to the view model and reports it to analytics when it
 * is non-empty and differs from what was stored.
 */
package com.selterex.app.ui.activities

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.selterex.app.analytics.AdAnalytics
import com.selterex.app.model.GameFilter
import com.selterex.app.model.GameFilterType
import com.selterex.app.model.Settings
import com.selterex.app.model.data.GameFilterViewModel
import com.selterex.app.ui.decorators.BottomBorderDecoration
import com.selterex.app.ui.global.SportsSearchLayout
import com.selterex.app.ui.views.FilterItemView
import com.selterex.app.ui.views.SportsToolbar
import com.selterex.library.base.model.Conference
import com.selterex.library.base.model.Division
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.data.LeagueViewModel
import com.selterex.library.base.model.data.StandingsViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class GameFilterActivity: SportsActivity() {

	/**
	 * Looked up on every access, not cached.
	 */
	private val searchLayout: SportsSearchLayout
        get() = findViewById<SportsSearchLayout>(R.id.i2)

	private val toolbar: SportsToolbar
        get() = findViewById<SportsToolbar>(R.id.t2)

	private val teamModel: TeamViewModel by viewModels()
	private val leagueModel: LeagueViewModel by viewModels()
	private val standingsModel: StandingsViewModel by viewModels()
	private val filterModel: GameFilterViewModel by viewModels()

	override val layoutResourceId = R.layout.activity_game_filter

	/**
	 * Marker type shared by header rows and filter rows so both can sit in one list.
	 */
	interface ListItem
	/**
	 * StickyHeader lets StickyLayoutManager pin these rows while scrolling.
	 */
	inner class HeaderItem(val label: String): ListItem, StickyHeader
	/**
	 * selected is mutable so a tap can flip a row without rebuilding the list. The secondary
	 * constructors match on both filter type and id, so a conference and a team that share id 5
	 * are not confused.
	 */
	class FilterItem(val filter: GameFilter, val label: String, var selected: Boolean): ListItem {
		constructor(conf: Conference, selectedFilters: List<GameFilter>) : this(GameFilter(GameFilterType.conference, conf.id), conf.name, selectedFilters.any { it.isConference() && it.value == conf.id })
		constructor(div: Division, selectedFilters: List<GameFilter>) : this(GameFilter(GameFilterType.division, div.id), div.name, selectedFilters.any { it.isDivision() && it.value == div.id })
		/**
		 * The label follows the showLongTeamNames setting, so the row shows fullName or name.
		 */
		constructor(team: Team, selectedFilters: List<GameFilter>) : this(
			GameFilter(GameFilterType.team, team.id),
			if (Settings.getInstance().showLongTeamNames) team.fullName else team.name,
			selectedFilters.any { it.isTeam() && it.value == team.id }
		)
	}

	/**
	 * Working copy of the filters, committed to the view model only in onDestroy.
	 */
	private var selectedFilters: List<GameFilter> = emptyList()

	/**
	 * toMutableList copies the list, so the list taken from filterModel is never changed in place.
	 * That keeps the comparison in onDestroy meaningful.
	 */
	private fun toggleFilter(filter: GameFilter) {
		val newFilters = selectedFilters.toMutableList()
		if (selectedFilters.contains(filter)) newFilters.remove(filter) else newFilters.add(filter)
		selectedFilters = newFilters
	}

	private var items: List<ListItem> = emptyList()

	@SuppressLint("DefaultLocale")
	fun updateItems() {
		// Lowercasing both the query and the names makes matching case-insensitive. An empty query
		// lets every entry through.
		val query = (searchLayout.findCachedView(R.id.j2) as SearchView).query.toString().toLowerCase()

		val selectedItems: MutableList<ListItem> = mutableListOf()
		val unselectedConferences: MutableList<FilterItem> = mutableListOf()
		val unselectedDivisions: MutableList<FilterItem> = mutableListOf()
		val unselectedTeams: MutableList<FilterItem> = mutableListOf()

		val conferenceIds: List<Int> = emptyList()
		for (conf in leagueModel.conferences.values.sortedWith(compareBy { it.name })) {
			if (conferenceIds.isNotEmpty() && !conferenceIds.contains(conf.id)) continue
			val confItem = FilterItem(conf, selectedFilters)
			// Divisions are checked whether or not their conference matched, so a search for a
			// division name still lists that division.
			if (query.isEmpty() || conf.name.toLowerCase().contains(query) || conf.shortName.toLowerCase().contains(query)) {
				if (confItem.selected) selectedItems.add(confItem)
				else unselectedConferences.add(confItem)
			}
			for (div in leagueModel.divisionsFor(conf.id).sortedWith(compareBy { it.name })) {
				val divItem = FilterItem(div, selectedFilters)
				if (query.isNotEmpty() && !(div.name.toLowerCase().contains(query) || div.shortName.toLowerCase().contains(query))) continue
				if (divItem.selected) selectedItems.add(divItem)
				else unselectedDivisions.add(divItem)
			}
		}

		// Ties are broken by nickname, then shortName, then id, so the order is deterministic.
		val teamOrder = compareBy<Team> { it.name }.thenBy { it.nickname }.thenBy { it.shortName }.thenBy { it.id }
		for (team in teamModel.teams.sortedWith(teamOrder)) {
			val teamItem = FilterItem(team, selectedFilters)
			if (query.isNotEmpty() && !(team.name.toLowerCase().contains(query) || team.shortName.toLowerCase().contains(query) || team.nickname.toLowerCase().contains(query)))
				continue
			if (teamItem.selected)
				selectedItems.add(teamItem)
			else
				unselectedTeams.add(teamItem)
		}

		// Selected items come first, followed by the unselected ones grouped under headers
		val newItems: MutableList<ListItem> = selectedItems
		// newItems is the same list object as selectedItems, so selected rows lead with no header
		// of their own. Groups follow in the order Teams, Conferences, Divisions. A group with no
		// unselected matches gets no header: if "xyz" matches only one team, no Conferences or
		// Divisions header appears.
		if (unselectedTeams.isNotEmpty()) {
			newItems.add(HeaderItem("Teams"))
			newItems.addAll(unselectedTeams)
		}
		if (unselectedConferences.isNotEmpty()) {
			newItems.add(HeaderItem("Conferences"))
			newItems.addAll(unselectedConferences)
		}
		if (unselectedDivisions.isNotEmpty()) {
			newItems.add(HeaderItem("Divisions"))
			newItems.addAll(unselectedDivisions)
		}
		items = newItems

		// The adapter is null until onCreate assigns it, so the safe call skips the refresh then.
		findViewById<RecyclerView>(R.id.k1).adapter?.notifyDataSetChanged()
	}

	inner class FilterAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			// View type 1 is a header and 0 is a filter row, as chosen by getItemViewType.
			val layoutId = if (viewType == 1) R.layout.view_filter_header else R.layout.view_filter_item
			val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
			// A bare holder is enough because binding works on itemView directly.
			return object : RecyclerView.ViewHolder(view) {}
		}

		override fun getItemCount(): Int {
			return items.count()
		}

		override fun getItemViewType(position: Int): Int {
			val item = items[position]
			return if (item is HeaderItem) 1 else 0
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			val item = items[position]
			if (item is HeaderItem) {
				val view = holder.itemView as TextView
				view.text = item.label
			}
			else if (item is FilterItem) {
				val view = holder.itemView as FilterItemView
				view.bindItem(item, teamModel)
				// The listener is set again on each bind, so a recycled view acts on its current
				// item. The row keeps its place until the next updateItems, even after it becomes
				// selected.
				holder.itemView.setOnClickListener {
					toggleFilter(item.filter)
					item.selected = !item.selected
					findViewById<RecyclerView>(R.id.k1).adapter?.notifyItemChanged(position)
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setSupportActionBar(toolbar)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.title = getString(R.string.filter_title)

		// The initial selection comes from the view model.
		selectedFilters = filterModel.filters

		// The search field stays hidden, so a query arrives only through onNewIntent.
		searchLayout.visibility = View.GONE

		findViewById<RecyclerView>(R.id.k1).apply {
			layoutManager =
				StickyLayoutManager(this@GameFilterActivity, object : StickyHeaderHandler {
					// Returns the live items list, so header positions follow each rebuild.
					override fun getAdapterData(): List<*> {
						return items
					}
				})
			adapter = FilterAdapter()
			addItemDecoration(BottomBorderDecoration())
		}

		updateItems()
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)

		// Reacts only to ACTION_SEARCH intents that carry a query string.
		if (Intent.ACTION_SEARCH == intent?.action) {
			intent?.getStringExtra(SearchManager.QUERY)?.also { query ->
				val searchView = searchLayout.findCachedView(R.id.j2) as SearchView
				searchView.setQuery(query, true)
				// no listener watches the (hidden) field, so the list is rebuilt for the query here
				updateItems()
			}
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			// Clears the selection, then leaves the screen. onDestroy stores the empty list and
			// skips analytics because the list is empty.
			R.id.menu_clear -> {
				selectedFilters = emptyList()
				onBackPressed()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_game_filter, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onDestroy() {
		// Computed before setFilters replaces the stored list. For example, stored [team 3] and
		// working [team 3, team 7] gives changed = true, so the new set is tracked.
		val changed = selectedFilters != filterModel.filters
		filterModel.setFilters(selectedFilters)
		if (selectedFilters.isNotEmpty() && changed)
			AdAnalytics.trackGameFilters(selectedFilters)
		super.onDestroy()
	}

	/**
	 * This screen has no notification layout.
	 */
	public override val notificationLayout: CoordinatorLayout?
		get() = null

	companion object {
		/**
		 * Starts the activity with no extras, because the selection lives in the view models.
		 */
		fun start(context: Context) {
			val intent = Intent(context, GameFilterActivity::class.java)
			context.startActivity(intent)
		}
	}

}
