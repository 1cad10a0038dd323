/*
 * Shows league standings as tabbed child pages, one for each entry in the shared standings model,
 * below a banner ad. On each resume it asks the model to fetch standings. A non-null result
 * refreshes the pager at once and, two seconds later, widens the offscreen page limit and checks
 * the empty state, while a null result checks the empty state right away. Child pages are given
 * only their index, so they and this pager must read the same model list.
 */
package com.selterex.app.ui.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.selterex.app.R
import com.selterex.app.global.BuildChannel
import com.selterex.app.model.Settings
import com.selterex.app.ui.adapters.SportsStatePagerAdapter
import com.selterex.app.ui.fragments.standings.StandingsChildFragment
import com.selterex.app.ui.views.SportsTabLayout
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.app.utils.ConnectionChecker
import com.selterex.library.base.extensions.runDelayed
import com.selterex.library.base.model.Standings
import com.selterex.library.base.model.data.StandingsViewModel

class StandingsFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_standings
    private val keyPage = "page"

    private val model: StandingsViewModel by activityViewModels()

    private fun updateViews() {
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter?.notifyDataSetChanged()
        // After a 2 second delay, more pages are kept off screen and the empty state is checked.
        // The block runs in the view's scope, so it is dropped when the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.runDelayed(2_000) {
            requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 2
            checkEmptyState()
        }
    }

    private fun checkEmptyState() {
        // Visibility and text depend only on the model's current list, so a failure after an
        // earlier success still shows the earlier pages.
        requireView().findViewById<ViewPager>(R.id.viewPager).isVisible = model.standings.isNotEmpty()
        requireView().findViewById<TextView>(R.id.emptyView).isVisible = model.standings.isEmpty()

        if (model.standings.isEmpty()) {
            var text = getString(R.string.game_empty_standings)
            if (!ConnectionChecker.isConnected()) {
                text += "\n\nPlease check your internet connection"
            }

            requireView().findViewById<TextView>(R.id.emptyView).text = text
        }
    }

    override fun onResume() {
        super.onResume()
        model.fetchStandings(BuildChannel.version)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<BannerAdView>(R.id.adView).attachLifecycle(this)

        mainActivity?.updateToolbar(stringRes = R.string.standings)
        requireView().findViewById<View>(R.id.tabBackground).setBackgroundColor(Settings.getInstance().theme.colorWithAlpha(67))

        // ViewPager treats a limit below 1 as 1, so only neighbouring pages load at first, until
        // updateViews raises the limit to 2 after data arrives.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 0
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = PagerAdapter()
        requireView().findViewById<SportsTabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        model.standingsObservable.observe(viewLifecycleOwner, object : Observer<Result<List<Standings>?>> {
            override fun onChanged(result: Result<List<Standings>?>) {
                // Only a success takes the delayed path, so after data arrives the empty state is
                // not checked for two seconds.
                if (result.getOrNull() != null) {
                    updateViews()
                } else {
                    checkEmptyState()
                }
            }
        })
    }

    inner class PagerAdapter : SportsStatePagerAdapter(childFragmentManager) {
        /**
         * Count and titles read the model on every call, and the notifyDataSetChanged in
         * updateViews is what makes the pager pick up a new list.
         */
        override fun getCount() = model.standings.size
        /**
         * Each child is built from its position alone, so it looks up its own entry by that index.
         */
        override fun getItem(position: Int): Fragment = StandingsChildFragment.newInstance(position)
        override fun getPageTitle(position: Int) = model.standings[position].title
    }
}
