/*
 * Shows stat leader categories as tabs over a pager of StatsSummaryFragment pages, switching
 * between player and team categories held in the activity-scoped StatsViewModel. onViewCreated
 * wires the pager, the tab strip, the toolbar toggle and two LiveData observers, then asks the
 * model to fetch stats and renders at once if stats are already present. Stats updates and type
 * switches both end in updateViews, which rebuilds the tabs from the current category list and
 * reselects the tab last chosen for that type. The two tab indices and the tabs list are state
 * shared by the tab listener, the adapter and updateViews.
 */
package com.selterex.app.ui.stats

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.google.android.material.tabs.TabLayout
import com.selterex.app.R as AppR
import com.selterex.app.global.BuildChannel
import com.selterex.app.ui.adapters.SportsStatePagerAdapter
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.library.base.model.data.StatsViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlinx.android.synthetic.main.fragment_player_stat_leaders.*

class StatLeadersFragment: BaseFragment()
{
    override val layoutResourceId = R.layout.fragment_player_stat_leaders

    // Last selected tab for player mode and for team mode, kept apart so switching type restores
    // each mode's own tab; both start at the first tab.
    private var tabIdxPlayers = 0
    private var tabIdxTeams = 0

    // Category titles the adapter reads for its page count and page titles; replaced only in
    // updateViews.
    private var tabs = listOf<String>()

    // Scoped to the activity, so the toggle flag and fetched stats are shared with other fragments
    // of that activity that request the same model.
    private val model: StatsViewModel by activityViewModels()

    inner class StatsPageAdapter: SportsStatePagerAdapter(childFragmentManager)
    {
        override fun getPageTitle(position: Int): String
        {
            return tabs[position]
        }

        // Pages receive only their index; nothing from tabs is passed to them.
        override fun getItem(position: Int): StatsSummaryFragment
        {
            return StatsSummaryFragment.newInstance(position)
        }

        override fun getCount(): Int
        {
            return tabs.size
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<BannerAdView>(AppR.id.bannerAdView).attachLifecycle(this)

        // The lambda is the toolbar's toggle action and only flips the model flag; refreshing the
        // title and tabs is left to updateStatsType through the observer below.
        mainActivity?.updateToolbarForStats(getString(R.string.title_player_stats)) {
            toggleType()
        }

        viewPager.adapter = StatsPageAdapter()
        // Keeps up to three pages on each side of the current page alive.
        viewPager.offscreenPageLimit = 3
        tabLayout.setupWithViewPager(viewPager)

        // Keep track of the selected tab between player/team to set the default selected tab
        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            // Stores the selection under whichever mode is active when the callback fires.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (model.showPlayerStats) {
                    tabIdxPlayers = tabLayout.selectedTabPosition
                }
                else {
                    tabIdxTeams = tabLayout.selectedTabPosition
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) { }
            override fun onTabReselected(tab: TabLayout.Tab) { }
        })

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed while
        // the model lives on.
        model.statsObservable.observe(viewLifecycleOwner) {
            onStatsUpdated()
        }

        model.showPlayerStatsObserver.observe(viewLifecycleOwner) {
            updateStatsType()
        }

        mainActivity?.showToolbarSync()

        model.fetchStats(BuildChannel.version, true)

        // Renders at once from stats the model already holds instead of waiting for an observer
        // update.
        if (model.stats != null) {
            onStatsUpdated()
        }
    }

    // True until the first onStatsUpdated call; that call refreshes tabs but leaves the pager and
    // empty view visibility unchanged.
    private var statsFirstFetch = true
    private fun onStatsUpdated()
    {
        mainActivity?.hideToolbarSync()

        updateViews()

        if (!statsFirstFetch) {
            checkEmptyState()
        }

        statsFirstFetch = false
    }

    private fun toggleType()
    {
        model.showPlayerStats = !model.showPlayerStats
    }

    private fun updateStatsType()
    {
        mainActivity?.supportActionBar?.title =
            if (model.showPlayerStats) getString(R.string.title_player_stats) else getString(R.string.title_team_stats)
        updateViews()
    }

    private fun updateViews()
    {
        tabLayout.removeAllTabs()
        // Null stats or a null list for the current type both become an empty list, which hides
        // the tab strip and empties the pager.
        val tempTabs = (if(model.showPlayerStats) model.stats?.playerCategories else model.stats?.teamCategories) ?: listOf()
        // Zero or one category hides the tab strip, as there is nothing to switch between.
        if(tempTabs.size <= 1) {
            tabLayout?.visibility = View.GONE
        }
        else {
            tabLayout.visibility = View.VISIBLE

            var i = 0
            tempTabs.forEach {
                // Only the tab whose index equals the remembered index for this mode is added as
                // selected; with tabIdxTeams = 2 in team mode, the third tab is selected.
                tabLayout.addTab(tabLayout.newTab().setText(it), getTabIdx() == i)
                i++
            }
            // Under five categories the tabs are fixed and fill the width; five or more scroll and
            // are centred, so 4 categories give fixed tabs and 6 give scrolling ones.
            tabLayout.tabGravity = if (tempTabs.size < 5) TabLayout.GRAVITY_FILL else TabLayout.GRAVITY_CENTER
            tabLayout.tabMode = if (tempTabs.size < 5) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
        }
        // tabs is assigned before notifyDataSetChanged so the adapter reports the new count and
        // titles.
        tabs = tempTabs
        viewPager?.adapter?.notifyDataSetChanged()

        // Moves the pager to the remembered tab for this mode with a smooth scroll.
        viewPager.setCurrentItem(getTabIdx(), true)
    }

    private fun checkEmptyState()
    {
        // Pager and empty view are never visible together: null stats show only the empty view.
        viewPager.visibility = if (model.stats == null) View.GONE else View.VISIBLE
        emptyView.visibility = if (model.stats == null) View.VISIBLE else View.GONE
    }

    private fun getTabIdx(): Int
    {
        return if(model.showPlayerStats) tabIdxPlayers else tabIdxTeams
    }

    companion object
}
