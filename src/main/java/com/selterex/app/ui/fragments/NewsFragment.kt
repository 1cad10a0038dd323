/*
 * Shows news articles in a two-page pager, with the first page for the user's favorite teams and
 * the second for the league, and ad banners mixed into each list. On each resume it asks the
 * shared news model for news about the favorite teams. Each result it observes rebuilds both item
 * lists, which every live page list reads through its adapter, and then refreshes the tabs and the
 * empty message. The pager makes one RecyclerView per page, records it in lists so updates can
 * reach it, and drops it when the page is destroyed. Tapping an article shows a notice and opens
 * its decoded link in an outside app.
 */
package com.selterex.app.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.selterex.app.AppConfig
import com.selterex.app.R
import com.selterex.app.global.BuildChannel
import com.selterex.app.ui.views.NewsItemView
import com.selterex.app.ui.views.SportsTabLayout
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.app.utils.ConnectionChecker
import com.selterex.app.utils.Notification
import com.selterex.library.base.model.NewsItem
import com.selterex.library.base.model.data.NewsViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.selterex.library.base.network.responses.NewsResponse
import com.selterex.library.base.repository.TeamRepo
import java.net.URLDecoder
import kotlinx.coroutines.launch
import timber.log.Timber

class NewsFragment : BaseFragment() {

    override val layoutResourceId = R.layout.fragment_news

    private val model: NewsViewModel by activityViewModels()
    private val teamModel: TeamViewModel by activityViewModels()

    /**
     * Both lists are rebuilt on each news result, and adapters read whichever one is current
     * through a getter instead of holding their own copy.
     */
    private var leagueItems = listOf<ListItem>()
    private var teamItems = listOf<ListItem>()

    /**
     * These are the RecyclerViews of the pages the pager has currently created, kept so that new
     * data can be pushed to their adapters.
     */
    private var lists = mutableListOf<RecyclerView>()

    /**
     * This is the index of the first ad; after it, one ad is inserted every repeatPosition indexes
     * of the growing list.
     */
    private val initialPosition = 3
    private val repeatPosition = 10

    /**
     * The set is recomputed on every read from the team model's favorite ids plus the configured
     * team, if there is one, and the set collapses duplicates.
     */
    private val favoriteTeamIds get() = mutableSetOf<Int>().also {
        it.addAll(teamModel.getFavoriteIds())
        AppConfig.team?.id?.let(it::add)
    }.toSet()

    private fun createNewsItems(news: List<NewsItem>?): List<ListItem> {
        // Null or empty input returns an empty list, so no ad is shown without articles.
        if (news == null || news.isEmpty()) { return listOf() }

        val items = news.map { NewsEntry(it) }.toMutableList<ListItem>()

        // Ads go after the first few articles and then at a fixed interval
        var position = initialPosition
        // With fewer articles than initialPosition, for example two, the single ad is appended at
        // the end, at index 2.
        if (items.size < position) {
            items += AdEntry()
        } else {
            // The loop is bounded by the article count, not the growing list, so 25 articles get
            // ads at indexes 3, 13 and 23, with nine articles between ads.
            while (position < news.size) {
                items.add(position, AdEntry())
                position += repeatPosition
            }
        }

        return items
    }

    /**
     * Nothing happens while the fragment has no activity, and decoding or launch failures, such as
     * no app handling the link, are logged and swallowed.
     */
    private fun doOpenArticle(item: NewsItem) {
        try {
            activity?.let {
                val url = URLDecoder.decode(item.link, "UTF-8")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                it.startActivity(intent)
            }
        } catch (err: Exception) {
            Timber.i(err, "openBrowser")
        }
    }

    private fun openArticle(item: NewsItem) {
        // The notice appears before the launch, which runs in the fragment's lifecycle scope and
        // is cancelled if the fragment is destroyed first.
        Notification.show("You are now leaving the app for an outside news website")
        lifecycleScope.launch { doOpenArticle(item) }
    }

    private fun updateNews(res: NewsResponse) {
        leagueItems = createNewsItems(res.league)
        teamItems = createNewsItems(res.team)

        // The adapters re-read the lists through their getter, so a full refresh of each is
        // enough.
        lists.forEach { view ->
            view.adapter?.notifyDataSetChanged()
        }

        requireView().findViewById<SportsTabLayout>(R.id.tabLayout).isVisible = teamItems.isNotEmpty()
        // When there is no team news, the tabs are hidden and the pager jumps to the league page
        // without animation.
        if (teamItems.isEmpty()) { requireView().findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(1, false) }

        // This refreshes the page titles, which depend on the current favorites.
        requireView().findViewById<ViewPager>(R.id.viewPager)?.adapter?.notifyDataSetChanged()

        checkEmptyState()
    }

    private fun checkEmptyState() {
        val hasItems = leagueItems.isNotEmpty() || teamItems.isNotEmpty()

        requireView().findViewById<TextView>(R.id.emptyView).isVisible = !hasItems
        requireView().findViewById<ViewPager>(R.id.viewPager).isVisible = hasItems

        if (!hasItems) {
            var text = getString(R.string.game_empty_news)
            if (!ConnectionChecker.isConnected()) {
                text += "\n\nPlease check your internet connection"
            }

            requireView().findViewById<TextView>(R.id.emptyView).text = text
        }
    }

    override fun onResume() {
        super.onResume()
        model.fetchNews(BuildChannel.version, favoriteTeamIds)
        // The tabs are shown from the favorites before any result arrives, and updateNews may hide
        // them later if the team list comes back empty.
        requireView().findViewById<SportsTabLayout>(R.id.tabLayout).isVisible = favoriteTeamIds.isNotEmpty()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pages of an earlier view are never destroyed by its pager, so they are dropped here.
        lists.clear()

        // A failed or null result keeps the previous lists and only updates the empty message.
        model.newsItems.observe(viewLifecycleOwner, object : Observer<Result<NewsResponse>> {
            override fun onChanged(result: Result<NewsResponse>) {
                val news = result.getOrNull()
                if (news != null) {
                    updateNews(news)
                } else {
                    checkEmptyState()
                }
            }
        })

        mainActivity?.updateToolbar(stringRes = R.string.news)
        requireView().findViewById<SportsTabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = NewsPagerAdapter()
    }

    interface ListItem

    class NewsEntry(val newsItem: NewsItem) : ListItem
    class AdEntry : ListItem

    inner class ListAdapter(val teams: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The list is read on every call, so the adapter always sees the latest one.
         */
        private val newsItems: List<ListItem> get() = if (teams) teamItems else leagueItems

        override fun getItemCount() = newsItems.size

        /**
         * Type 0 is an article and type 1 an ad, and onCreateViewHolder maps them to layouts whose
         * root views the casts in onBindViewHolder depend on.
         */
        override fun getItemViewType(position: Int) = if (newsItems[position] is NewsEntry) 0 else 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = newsItems[position]
            when (item) {
                is NewsEntry -> {
                    val view = holder.itemView as NewsItemView
                    view.bindItem(item.newsItem)

                    // The listener is replaced on each bind, so a recycled view opens the article
                    // it now shows.
                    holder.itemView.setOnClickListener { openArticle(item.newsItem) }
                }
                else -> {
                    val view = holder.itemView as BannerAdView
                    view.attachLifecycle(this@NewsFragment, BannerAdView.AdType.BannerAndRectangle)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 1) R.layout.view_ad_banner else R.layout.view_newsitem
            val view = LayoutInflater.from(activity).inflate(layout, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }
    }

    inner class NewsPagerAdapter : PagerAdapter() {

        override fun getCount() = 2

        override fun getPageTitle(position: Int): CharSequence? {
            val teamIds = favoriteTeamIds

            // With one favorite, page 0 is titled with that team's name, or null if the repo can't
            // find it, and with several it reads Favorite Teams. With no favorites it uses the
            // league short name, which page 1 always shows.
            return if (teamIds.isNotEmpty() && position == 0) {
                if (teamIds.size == 1) {
                    TeamRepo.findTeam(teamIds.first())?.name
                } else {
                    "Favorite Teams"
                }
            } else {
                AppConfig.league.shortName
            }
        }

        override fun isViewFromObject(view: View, obj: Any) = view == obj

        /**
         * Page 0 shows team news and page 1 league news, and the RecyclerView itself is the page
         * object, which is what isViewFromObject compares against.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val list = RecyclerView(container.context)
            list.layoutManager = LinearLayoutManager(activity)
            val adapter = ListAdapter(position == 0)
            list.adapter = adapter
            container.addView(list)
            lists.add(list)
            return list
        }

        /**
         * Removing the list here means updateNews stops notifying a page that is no longer shown.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            lists.remove(view)
            container.removeView(view)
        }
    }
}
