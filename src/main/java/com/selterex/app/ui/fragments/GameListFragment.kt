/*
 * Shows a football week, or one team's schedule, as a list with sticky headers holding games,
 * section headers, bye notes, a team notification banner and ads. Changes from the shared view
 * models (games, filters, teams, alarms), toolbar previous/next taps, resume and a repeating timer
 * all lead into updateSchedule. It picks the team or week layout and builds a flat item list, then
 * passes it to finalizeItems. finalizeItems adds the banner and ads, replaces the items field and
 * refreshes the adapter, which maps each item class to a view type and binds it. The items field
 * is read by the adapter, the sticky-header handler and the ad callbacks, and it is only ever
 * replaced as a whole list, never edited in place.
 */
package com.selterex.app.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.selterex.app.R
import com.selterex.app.SportsApp
import com.selterex.app.ads.Native
import com.selterex.app.ads.NativeAdManager
import com.selterex.app.ads.NativeAdsListener
import com.selterex.app.extensions.gamesForFilters
import com.selterex.app.extensions.setDebouncedClickListener
import com.selterex.app.global.BuildChannel
import com.selterex.app.model.GameFilter
import com.selterex.app.model.GameFilterType
import com.selterex.app.model.Settings
import com.selterex.app.model.data.AlarmViewModel
import com.selterex.app.model.data.GameFilterViewModel
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.activities.TeamListActivity
import com.selterex.app.ui.decorators.MarginTopBottomDecoration
import com.selterex.app.ui.global.TeamNotificationBannerView
import com.selterex.app.ui.views.ByeTeamsView
import com.selterex.app.ui.views.GameSectionView
import com.selterex.app.ui.views.GameView
import com.selterex.app.ui.views.TeamByeView
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.app.ui.views.ad.BannerNativeAdView
import com.selterex.app.utils.ConnectionChecker
import com.selterex.app.utils.ResourceUtils
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.extensions.formatForHeader
import com.selterex.library.base.extensions.formatForTitle
import com.selterex.library.base.extensions.setRelativeSize
import com.selterex.library.base.extensions.setRelativeSizeFrom
import com.selterex.library.base.model.CollegeDivision
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.GameItem
import com.selterex.library.base.model.League
import com.selterex.library.base.model.Poll
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.data.GameListViewModel
import com.selterex.library.base.model.data.LeagueViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.selterex.library.base.util.LifecycleTimer
import org.joda.time.LocalDate
import timber.log.Timber

class GameListFragment : BaseFragment(), NativeAdsListener {

    companion object {
        /**
         * Vertical gap in pixels, used both as the bottom margin of the list decoration and as the
         * top margin when a top gap is wanted; it is computed once when the class loads.
         */
        private val spacing: Int = ScreenUtils.dpToPx(4)
        /**
         * Offset in pixels given to scrollToPositionWithOffset when jumping to a team's next game,
         * so that the target row lands one header height below the top; it is read from resources
         * through the app instance when the class loads.
         */
        private val scrollOffset: Int = SportsApp.instance().resources.getDimension(R.dimen.stats_row_header_height).toInt()
    }

    /**
     * Section header row; because it is a StickyHeader, the sticky layout manager pins it at the
     * top while its section scrolls.
     */
    inner class HeaderItem(val text: String) : GameItem, StickyHeader {
        /**
         * Formats the date with the fragment's context, so a date header can only be built while
         * the fragment is attached.
         */
        constructor(date: LocalDate)
            : this(date.formatForHeader(this@GameListFragment.requireContext()))
    }

    /**
     * Placeholder for a native ad; index tells the ad manager which loaded ad to show in this row
     * and counts up from 0 in list order.
     */
    inner class AdItem(val index: Int) : GameItem
    inner class BannerAdItem : GameItem
    inner class TeamBannerItem : GameItem

    /**
     * Bye note inside one team's schedule; byeWeek is the team's bye week number.
     */
    inner class TeamByeItem(val byeWeek: Int) : GameItem
    /**
     * Row listing the ids of the teams on bye in the shown week.
     */
    inner class ByeItem(val ids: List<Int>) : GameItem

    /**
     * Toolbar arrows belong to the activity; they are looked up once and cached, so a null result
     * stays null for this fragment.
     */
    private val toolbarNext: View? by lazy { mainActivity?.findViewById(R.id.toolbarNavNext) }
    private val toolbarPrevious: View? by lazy { mainActivity?.findViewById(R.id.toolbarNavPrevious) }

    private lateinit var layoutManager: LinearLayoutManager
    private var scheduleTeam: Team? = null
    /**
     * Label of the week on show, such as a value starting with "Week"; it is set in onViewCreated
     * and moved by the toolbar arrows.
     */
    private lateinit var weekTitle: String

    private var adManager: NativeAdManager? = null
    private var currentDate: LocalDate? = null
    /**
     * Top margin of the decoration now attached; -1 means none yet, so the first finalizeItems
     * always adds one.
     */
    private var currentTopSpacing = -1
    private var itemDecoration : MarginTopBottomDecoration? = null

    /**
     * Time in milliseconds of the last games update, used to skip a fetch when returning to this
     * screen soon after one.
     */
    private var onGamesUpdatedTime: Long = 0
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    private var calendarInterval = CalendarInterval.Day

    /**
     * Current rows shown by the adapter and read by the sticky header handler.
     */
    private var items = listOf<GameItem>()
    private var firstLoad = true

    private val model: GameListViewModel by activityViewModels()
    private val teamModel: TeamViewModel by activityViewModels()
    private val leagueModel: LeagueViewModel by activityViewModels()
    private val filterModel: GameFilterViewModel by activityViewModels()
    private val alarmModel: AlarmViewModel by activityViewModels()

    /**
     * Sort order within a section: by day, start time, week, then live and finished flags (false
     * sorts before true, so a game that is not live comes before a live one with the same start),
     * with the id as the final tie-breaker.
     */
    private val gamesSorter = compareBy<Game> { it.startDay }
        .thenBy { it.start }
        .thenBy { it.week }
        .thenBy { it.isLive }
        .thenBy { it.isCompleteOrCancelled }
        .thenBy { it.id }

    override val layoutResourceId = R.layout.fragment_game_list

    /**
     * The ordinal of each constant is the RecyclerView view type; getItemViewType and
     * onCreateViewHolder both use ordinals, so the two stay in step if constants are reordered.
     */
    enum class Types {
        Header,
        Bye,
        TeamBye,
        Game,
        TeamBanner,
        Ad,
        AdMob,
        MoPub,
        Facebook,
        Verizon,
        BannerAd
    }

    /**
     * True when any unfinished game in the list starts within five minutes or has already started.
     * For example, a game starting at 20:00 counts from 19:55 on until it is complete or
     * cancelled. Non-game rows are skipped.
     */
    private val showingGameInProgress: Boolean get() {
        val items = items
        if (items.isEmpty()) return false
        for (item in items.toList()) {
            val game = item as? Game ?: continue
            if (game.isCompleteOrCancelled) continue
            if (game.start.minusMinutes(5).isBeforeNow()) return true
        }
        return false
    }

    /**
     * Called by the ad manager when native ads arrive; the work is posted to the list so it runs
     * on its message queue.
     */
    override fun nativeAdsLoaded() {
        // The ad callbacks may come after the view is destroyed; then there is no list to update.
        view?.findViewById<RecyclerView?>(R.id.gameList)?.post {
            // Ads are inserted only once, so a second callback does not add a second set of ad
            // rows.
            if (items.none { it is AdItem }) {
                items = insertAdPositions(items)
            }
            view?.findViewById<RecyclerView?>(R.id.gameList)?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Strips ad rows when the manager drops its ads; nothing is posted when the list holds no ads.
     */
    override fun removeAdapterAds() {
        if (items.any { it is AdItem }) {
            view?.findViewById<RecyclerView?>(R.id.gameList)?.post {
                items = clearAdPositions(items)
                view?.findViewById<RecyclerView?>(R.id.gameList)?.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * The ad manager lives until the fragment itself is destroyed; it is released and unhooked
     * from the lifecycle so it gets no further events.
     */
    override fun onDestroy() {
        super.onDestroy()
        adManager?.onDestroy()
        adManager?.let { lifecycle.removeObserver(it) }
        adManager = null
    }

    /**
     * The toolbar arrows and the fragment manager outlive this view, so their listeners are
     * detached here to stop them from calling into a dead view.
     */
    override fun onDestroyView() {
        toolbarNext?.setOnClickListener(null); toolbarPrevious?.setOnClickListener(null)
        backStackListener?.let { parentFragmentManager.removeOnBackStackChangedListener(it) }

        super.onDestroyView()
    }

    /**
     * When the fragment becomes the visible page, the schedule and toolbar are refreshed just as
     * on resume.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) updateToolbarAfterResume()
    }

    override fun onResume() {
        super.onResume()
        updateToolbarAfterResume()
    }

    /**
     * Wires the ad manager and banner, the sticky layout manager and adapter, the back-stack
     * listener, the toolbar arrows, the model observers and the refresh timer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        currentDate = model.currentOrNextDayWithGames(LocalDate.now())
        // Starts on the football week of today's date.
        weekTitle = model.footballWeekForDate(LocalDate.now())

        // A recreated view gets a new manager; the one of the earlier view is released.
        adManager?.onDestroy()
        adManager = NativeAdManager(this, requireActivity())
        requireView().findViewById<BannerNativeAdView>(R.id.bannerAdView).attachLifecycle(this)
        adManager?.attachLifecycle(this)
        requireView().findViewById<BannerNativeAdView>(R.id.bannerAdView).adManager = adManager
        adManager?.adView = requireView().findViewById<BannerNativeAdView>(R.id.bannerAdView)

        // The sticky layout manager reads items to find which rows are headers.
        layoutManager = StickyLayoutManager(activity, object : StickyHeaderHandler {
            override fun getAdapterData(): List<*> {
                return items
            }
        })

        requireView().findViewById<RecyclerView>(R.id.gameList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.gameList).adapter = ListAdapter()

        // When the last back-stack entry is popped, live games are fetched again, unless the games
        // were updated within the last five seconds.
        backStackListener = FragmentManager.OnBackStackChangedListener {
            val activity = activity ?: return@OnBackStackChangedListener
            if (activity.isFinishing) return@OnBackStackChangedListener

            if (parentFragmentManager.backStackEntryCount == 0) {
                if (System.currentTimeMillis() - onGamesUpdatedTime > 5000) {
                    fetchGames()
                }
            }
        }.also { parentFragmentManager.addOnBackStackChangedListener(it) }

        // The arrows step the week forward or back and scroll to the top.
        toolbarNext?.setOnClickListener { dateChanged(true) }
        toolbarPrevious?.setOnClickListener { dateChanged(false) }

        // Observe
        filterModel.gameFilters.observe(viewLifecycleOwner) { onFilterUpdated() }
        // Team and alarm changes only rebind the rows in place; the item list is not rebuilt.
        teamModel.teamsObservable.observe(viewLifecycleOwner) { requireView().findViewById<RecyclerView>(R.id.gameList).adapter?.notifyDataSetChanged() }
        // New game data rebuilds the list without scrolling, so the user keeps their position.
        model.games.observe(viewLifecycleOwner) {
            updateSchedule()
            onGamesUpdatedTime = System.currentTimeMillis()
        }
        alarmModel.alarms.observe(viewLifecycleOwner) { requireView().findViewById<RecyclerView>(R.id.gameList).adapter?.notifyDataSetChanged() }

        val interval = League.gameUpdateInterval(BuildChannel.version)
        // The timer fires fetchGames every league-specific interval while the view is started; the
        // fetch itself is skipped when nothing is live.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleTimer(viewLifecycleOwner.lifecycle, "game_list", interval, 500) { fetchGames() })
    }

    /**
     * Refreshes live games only when online and when some game on screen has started or is about
     * to start.
     */
    private fun fetchGames() {
        if (ConnectionChecker.isConnected() && showingGameInProgress) {
            model.refreshLiveGames(BuildChannel.version)
        }
    }

    /**
     * Asks the model for the next or previous week label relative to the current one, then
     * rebuilds and scrolls to the top.
     */
    private fun dateChanged(forward: Boolean) {
        weekTitle = model.footballWeek(forward, weekTitle)
        updateSchedule(true)
    }

    /**
     * A filter change resets to the current week before rebuilding.
     */
    private fun onFilterUpdated() {
        weekTitle = model.footballWeekForDate(LocalDate.now())
        updateSchedule(true)
    }

    /**
     * Only the first call after creation scrolls to the top; later resumes keep the scroll
     * position.
     */
    private fun updateToolbarAfterResume() {
        updateSchedule(firstLoad)
        firstLoad = false
        // Marks the game list as the selected drawer entry.
        mainActivity?.setGameListDrawerSelected()
    }

    /**
     * Picks the games and the toolbar title from the filters and the week label, then builds
     * either the team layout or the week layout.
     */
    private fun updateFootballSchedule(dateOrFilterChanged: Boolean = false) {
        val filters = filterModel.filters

        // Start with nothing for a team
        scheduleTeam = null
        // A blank week label falls back to today's week.
        if (weekTitle.isBlank()) {
            weekTitle = model.footballWeekForDate(LocalDate.now())
        }

        val games: List<Game>
        if (filters.isNotEmpty()) {
            // Exactly one filter that is a team shows that team's whole schedule, with the team's
            // name as the title and the arrows hidden. If the team is not in the model, the method
            // returns and the list stays unchanged.
            if (filters.size == 1 && filters.first().isTeam) {
                val team = teamModel.team(filters.first().value) ?: return
                games = model.gamesForTeam(team.id)
                updateTitle(if (Settings.instance.showLongTeamNames) team.fullName else team.name, true)

                // Go to team adapter
                scheduleTeam = team
            } else {
                // Any other set of filters shows the matching games of the current week, with the
                // filter names under the week in the title.
                games = model.gamesForFilters(
                    filters,
                    weekTitle
                )
                updateTitleForWeek(weekTitle, titleForFilters(filters))
            }
        } else {
            // With no filters, every game of the week is shown.
            games = model.gamesForWeek(weekTitle)
            updateTitle(weekTitle)
        }

        // Team style
        scheduleTeam?.let {
            updateAdapterForTeam(games, it, dateOrFilterChanged)
            return
        }

        // Compute teams on bye
        var teamsOnBye = mutableListOf<Int>()
        // Only week labels starting with "Week" get a bye row; for any other label the list stays
        // empty.
        if (weekTitle.startsWith("Week")) {
            teamsOnBye = teamModel.teamsOnBye(weekTitle).toMutableList()
            // With filters set, a bye team is kept if it matches any non-empty filter group. For
            // example, with a single conference filter for 5, a team in conference 5 stays and a
            // team in conference 3 is dropped. A favorites-only filter fills none of the groups,
            // so every bye team found in the model is dropped.
            if (filters.isNotEmpty()) {
                val byDivision = mutableListOf<Int>()
                val byConference = mutableListOf<Int>()
                val byTeam = mutableListOf<Int>()

                for (filter in filters) {
                    when {
                        filter.isDivision -> byDivision.add(filter.value)
                        filter.isConference -> byConference.add(filter.value)
                        filter.isTeam -> byTeam.add(filter.value)
                    }
                }

                // Remove iff the team doesn't match one of the list
                for (teamId in teamsOnBye.toList()) {
                    val team = teamModel.team(teamId)
                    val matches = team != null && ((byConference.isNotEmpty() && byConference.contains(team.conferenceId))
                            || (byDivision.isNotEmpty() && byDivision.contains(team.divisionId))
                            || (byTeam.isNotEmpty() && byTeam.contains(team.id)))
                    if (team != null && !matches) {
                        teamsOnBye.remove(teamId)
                    }
                }
            }
        }

        updateAdapterForFootballWeek(games, teamsOnBye, dateOrFilterChanged)
    }

    /**
     * Public entry point; a true argument scrolls the rebuilt list back to the top or to the
     * team's next game.
     */
    fun updateSchedule(dateOrFilterChanged: Boolean = false) {
        updateFootballSchedule(dateOrFilterChanged)
    }

    private fun updateAdapterForFavoriteTeams(games: List<Game>, scroll: Boolean) {
        scheduleTeam = null

        val items = mutableListOf<GameItem>()

        var lastDate: LocalDate? = null
        for (game in games) {
            if (game.startDay != lastDate) {
                lastDate = game.startDay
                items.add(HeaderItem(game.startDay))
            }
            items.add(game)
        }
        finalizeItems(items)
        if (scroll) layoutManager.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Adds a season phase header before the first game of each phase. The else-if chain adds at
     * most one header per game, with each phase flag set once.
     */
    private fun updateAdapterForTeam(games: List<Game>, team: Team, scroll: Boolean) {
        scheduleTeam = team

        val items = mutableListOf<GameItem>()
        val byeWeek = team.byeWeek
        var addedPreseason = false
        var addedRegularSeason = false
        var addedPostSeason = false
        for (game in games) {
            if (!addedPreseason && game.isPreseason) {
                items.add(HeaderItem("Preseason"))
                addedPreseason = true
            } else if (!addedRegularSeason && game.isRegularSeason) {
                items.add(HeaderItem("Regular Season"))
                addedRegularSeason = true
            } else if (!addedPostSeason && game.isPostSeason) {
                items.add(HeaderItem("Post Season"))
                addedPostSeason = true
            }

            // The bye note goes just before the game of the week after the bye; for example,
            // byeWeek 7 places it before the game whose week is "Week 8". A byeWeek of 0 or less
            // adds no note.
            if (byeWeek > 0 && "Week ${byeWeek+1}" == game.week) {
                items.add(TeamByeItem(byeWeek))
            }

            items.add(game)
        }

        finalizeItems(items, false)
        // A team schedule scrolls to the next unplayed game instead of the top.
        if (scroll) scrollToNextScheduledGame()
    }

    private fun updateAdapterForSingleDay(games: List<Game>, dateOrFilterChanged: Boolean) {
        scheduleTeam = null

        val items = mutableListOf<GameItem>()
        val live = mutableListOf<Game>()
        val completed = mutableListOf<Game>()
        val later = mutableListOf<Game>()

        for (game in games) {
            when {
                game.isLive && !game.isSuspended -> { live.add(game) }
                game.isCompleteOrCancelled -> { completed.add(game) }
                else -> { later.add(game) }
            }
        }

        if (live.isNotEmpty()) {
            items += HeaderItem(ResourceUtils.getString(R.string.live_now))
            items += live.sortedWith(gamesSorter)
        }
        if (later.isNotEmpty()) {
            if (live.isNotEmpty() || completed.isNotEmpty()) {
                items += HeaderItem(ResourceUtils.getString(R.string.later_today))
            }
            items += later.sortedWith(gamesSorter)
        }
        if (completed.isNotEmpty()) {
            if (live.isNotEmpty() || later.isNotEmpty()) {
                items += HeaderItem(ResourceUtils.getString(R.string.earlier_today))
            }
            items += completed.sortedWith(gamesSorter)
        }

        finalizeItems(items)
        if (dateOrFilterChanged) layoutManager.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Sorts the week's games into live, today, yesterday and per-day past and future groups, then
     * emits them with headers in that fixed section order: live, today, earlier days (newest
     * first), yesterday, later days (oldest first), and then the bye row.
     */
    private fun updateAdapterForFootballWeek(games: List<Game>, teamsOnBye: List<Int>?, scroll: Boolean) {
        // Because scheduleTeam is cleared here, the scheduleTeam == null checks below hold for
        // every game.
        scheduleTeam = null

        val liveGames = mutableListOf<Game>()
        val today = mutableListOf<Game>()
        val yesterday = mutableListOf<Game>()
        val future = mutableMapOf<LocalDate, MutableList<Game>>()
        val past = mutableMapOf<LocalDate, MutableList<Game>>()

        val now = LocalDate.now()
        val yesterdayDate = LocalDate.now().minusDays(1)
        var lastDay: LocalDate? = null

        for (game in games) {

            // Live games that are not suspended are taken out of the date groups and shown under
            // the live header.
            if (game.isLive && scheduleTeam == null && !game.isSuspended) {
                liveGames.add(game)
                continue
            }

            // A day's list is created when a game's start day differs from the previous game's, so
            // games of one day are expected to come one after another in the input.
            if (lastDay == null || !lastDay.isEqual(game.startDay)) {
                // Today and yesterday never get a map entry; their games go to their own lists below.
                if (scheduleTeam == null && !game.startDay.isEqual(now)) {
                    if (game.startDay.isAfter(now)) {
                        future[game.startDay] = mutableListOf()
                    } else if (!game.startDay.isEqual(yesterdayDate)) {
                        past[game.startDay] = mutableListOf()
                    }
                }
                lastDay = game.startDay
            }

            // Yesterday's games go to the yesterday list, which has its own header.
            if (game.startDay.isEqual(now)) {
                today.add(game)
            } else if (game.startDay.isEqual(yesterdayDate)) {
                yesterday.add(game)
            } else if (game.startDay.isAfter(now)) {
                // The safe call skips a game whose day has no list in the map.
                future[game.startDay]?.add(game)
            } else {
                past[game.startDay]?.add(game)
            }
        }

        val items = mutableListOf<GameItem>()

        // Live games
        if (liveGames.isNotEmpty()) {
            items.add(HeaderItem(ResourceUtils.getString(R.string.live_now)))
            items.addAll(liveGames.sortedWith(gamesSorter))
        }

        // Today
        if (today.isNotEmpty()) {
            // Today's section uses the date of its first game as its header; that date is today.
            val date = today.first().startDay
            items.add(HeaderItem(date))
        }
        items.addAll(today.sortedWith(gamesSorter))

        // Past games
        if (past.isNotEmpty()) {
            // Earlier days are listed newest first, so the most recent past day follows today.
            for (date in past.keys.sortedWith(compareByDescending<LocalDate> { it })) {
                items.add(HeaderItem(date))
                items.addAll(past[date]!!.sortedWith(gamesSorter))
            }
        }

        // Yesterday
        if (yesterday.isNotEmpty()) {
            items.add(HeaderItem(LocalDate.now().minusDays(1)))
            items.addAll(yesterday.sortedWith(gamesSorter))
        }

        // Future games
        if (future.isNotEmpty()) {
            for (date in future.keys.sortedWith(compareBy<LocalDate> { it })) {
                items.add(HeaderItem(date))
                items.addAll(future[date]!!.sortedWith(gamesSorter))
            }
        }

        // The bye row, when present, is always the last item before finalizeItems adds the banner
        // and ads.
        if (!teamsOnBye.isNullOrEmpty()) {
            items += ByeItem(teamsOnBye)
        }

        finalizeItems(items)
        if (scroll) layoutManager.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Rebuilds the list with ad rows. Existing ads are dropped first, and then an ad follows the
     * 3rd, 10th, 17th and each later 7th game. For example, 12 games give ads after games 3 and
     * 10, with indexes 0 and 1.
     */
    private fun insertAdPositions(items: List<GameItem>): MutableList<GameItem> {
        val  itemsWithAds = mutableListOf<GameItem>()

        var gameCount = 0

        var adIndex = 0
        var lastAd = -1
        for (item in items) {

            if (item is AdItem) {
                // Skip existing ads
                continue

            } else {
                // Add original item
                itemsWithAds.add(item)

                // Condition to add ad
                if (item is Game) {
                    gameCount += 1
                }

                // lastAd stops a second ad when header rows follow a game without the game count
                // changing. The gameCount == 3 test also covers 3, because (3-3) % 7 is 0.
                if (lastAd != gameCount && (gameCount == 3 || (gameCount-3) % 7 == 0)) {
                    itemsWithAds.add(AdItem(adIndex++))
                    lastAd = gameCount
                }
            }
        }

        // No ad inserted, add one at the end
        if (adIndex == 0 && items.isNotEmpty()) {
            itemsWithAds.add(AdItem(adIndex))
        }

        return itemsWithAds
    }

    /**
     * Returns a copy of the list without its ad rows, leaving the given list as it was.
     */
    private fun clearAdPositions(items: List<GameItem>): MutableList<GameItem> {
        val itemsWithoutAds = items.toMutableList()
        with(itemsWithoutAds.iterator()) {
            while (hasNext()) {
                val item = next()
                if (item is AdItem) {
                    remove()
                }
            }
        }
        return itemsWithoutAds
    }

    /**
     * Final step of every rebuild: sets the list decoration, adds the team banner and either
     * native ads or a banner ad, publishes the list and updates the empty view. The items argument
     * is changed in place before it is published.
     */
    private fun finalizeItems(items: MutableList<GameItem>, favoriteTeamHeader: Boolean = false) {

        // Update the top spacing decoration
        val newSpacing = if (favoriteTeamHeader) spacing else 0
        // The decoration is swapped only when the top margin changes. Every call here passes false
        // or nothing, so the top margin is 0 and the decoration is added once, on the first call.
        // Failures are logged and do not stop the rebuild.
        if (newSpacing != currentTopSpacing) {
            try {
                val formerDecor = itemDecoration
                if (formerDecor != null) requireView().findViewById<RecyclerView>(R.id.gameList)?.removeItemDecoration(formerDecor)
                itemDecoration = MarginTopBottomDecoration(newSpacing, spacing)
                requireView().findViewById<RecyclerView>(R.id.gameList)?.addItemDecoration(itemDecoration!!)
            } catch (e: Exception) {
                Timber.w(e)
            }
            currentTopSpacing = newSpacing
        }

        // Native ads are placed only for a non-empty list and only when an ad manager exists and
        // reports list ads.
        val hasListAds = !items.isEmpty() && adManager?.hasListAds ?: false

        // The banner goes at index 0 before any ads are inserted, which lets the banner's dismiss
        // handler remove position 0.
        if (items.isNotEmpty() && AppPrefs.showTeamNotificationBanner()) {
            items.add(0, TeamBannerItem())
        }

        val finalList = if (hasListAds) {
            insertAdPositions(items)
        } else {
            // Add a banner ad if no native ads
            if (AppPrefs.bannerAdMinGames() >= 0) {
                if (items.filterIsInstance<Game>().size > AppPrefs.bannerAdMinGames()) { // Add irrespective of position
                    items.add(BannerAdItem())
                }
            }
            items
        }
        this.items = finalList

        // Calls onBind, this refreshes views cached with a new list
        requireView().findViewById<RecyclerView>(R.id.gameList)?.adapter?.notifyDataSetChanged()

        // Empty view
        updateEmptyView()
    }

    /**
     * Shows either the list or the empty text, never both. The text depends on whether filters are
     * set.
     */
    private fun updateEmptyView() {
        // Empty view
        requireView().findViewById<AppCompatTextView>(R.id.emptyView)?.visibility =
                if (items.isEmpty()) View.VISIBLE else View.GONE

        requireView().findViewById<RecyclerView>(R.id.gameList)?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE

        if (items.isEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.emptyView)?.text = (if (filterModel.filters.isNotEmpty()) {
                getString(R.string.game_list_empty_for_filter)
            } else {
                getString(R.string.game_list_empty)
            })
        }
    }

    /**
     * Finds the first game that is neither complete nor cancelled. If it sits beyond position 3,
     * the list scrolls two rows above it with the header offset; for example, a game at position
     * 10 scrolls to 8. Otherwise, or when every game is finished, the list goes to the top.
     */
    private fun scrollToNextScheduledGame() {
        var visiblePosition: Int? = null
        for ((i, item) in items.withIndex()) {
            val game = item as? Game ?: continue
            if (game.isCompleteOrCancelled) continue
            visiblePosition = i
            break
        }

        if (visiblePosition != null && visiblePosition > 3) {
            visiblePosition -= 2
            layoutManager.scrollToPositionWithOffset(visiblePosition, scrollOffset)
        } else {
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Builds the title subtitle from the filters, joined by ", ". A college division filter value
     * is used as an index into CollegeDivision.values().
     */
    private fun titleForFilters(filters: List<GameFilter>) : String {
        val sections = filters.map { filter -> when (filter.type) {
            // A team, division or conference missing from the model gives an empty section.
            GameFilterType.team -> teamModel.team(filter.value)?.name ?: ""
            GameFilterType.division -> leagueModel.divisions[filter.value]?.displayName ?: ""
            GameFilterType.conference -> leagueModel.conferences[filter.value]?.let {
                it.shortName
            } ?: ""
            GameFilterType.rankings -> Poll.getCurrentLabel()
            GameFilterType.collegeDivision -> CollegeDivision.values()[filter.value].label
            GameFilterType.favorites -> "Favorites"
        }}

        return sections.joinToString(", ")
    }

    private fun updateTitleForWeek(week: String, subtitle: String) {
        updateTitle(week + "\n" + subtitle)
    }

    private fun updateTitleForDate(date: LocalDate, subtitle: String) {
        updateTitle(date.formatForTitle(requireContext()) + "\n" + subtitle)
    }

    private fun updateTitleForMonthOf(date: LocalDate, subtitle: String) {
        updateTitle(date.toString("MMMM") + "\n" + subtitle)
    }

    private fun updateTitleForDate(date: LocalDate) {
        updateTitle(date.formatForTitle(requireContext()))
    }

    /**
     * Two-line titles are split at the first newline. Text before the newline is shown at 0.9
     * size, and everything from the newline on, the newline included, at 0.6 size. A title with no
     * newline is passed on as plain text.
     */
    private fun updateTitle(title: String, hideNextPrevious: Boolean = false) {
        val index = title.indexOf("\n")
        if (index == -1) {
            mainActivity?.updateToolbarForGameList(title, hideNextPrevious)
        } else {

            val spanTitle = SpannableString(title)
            spanTitle.setRelativeSize(0.9f, 0, index)
            spanTitle.setRelativeSizeFrom(0.6f, index)

            mainActivity?.updateToolbarForGameList(spanTitle, hideNextPrevious)
        }
    }

    /**
     * The adapter reads the fragment's items field on every call, so each finalizeItems swap must
     * be followed by a notify, as the callers do.
     */
    inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            // The view type of an ad row depends on which ad network's ad the manager holds. Any
            // other case, including a null manager or ad, gets the generic ad layout.
            if (item is AdItem) {
                return when (adManager?.nativeAd?.type) {
                    Native.AdMob -> { Types.AdMob.ordinal }
                    Native.MoPub -> { Types.MoPub.ordinal }
                    Native.Facebook -> { Types.Facebook.ordinal }
                    Native.Verizon -> { Types.Verizon.ordinal }
                    else -> { Types.Ad.ordinal }
                }
            } else {
                return when (item)  {
                    is HeaderItem -> { Types.Header.ordinal }
                    is ByeItem -> { Types.Bye.ordinal }
                    is TeamByeItem -> { Types.TeamBye.ordinal }
                    is TeamBannerItem -> { Types.TeamBanner.ordinal }
                    is BannerAdItem -> { Types.BannerAd.ordinal }
                    else -> { Types.Game.ordinal }
                }
            }
        }

        /**
         * Inflates the layout for each view type; anything unmatched falls back to the game row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = when (viewType) {
                Types.Header.ordinal -> {R.layout.view_list_section}
                Types.Ad.ordinal -> {R.layout.view_ad_native}
                Types.MoPub.ordinal -> {R.layout.view_ad_mopub_container}
                Types.AdMob.ordinal -> {R.layout.view_ad_native_admob}
                Types.Verizon.ordinal -> {R.layout.view_ad_native_verizon}
                Types.Facebook.ordinal -> {R.layout.view_ad_native_facebook}
                Types.Bye.ordinal -> {R.layout.view_bye_teams}
                Types.TeamBye.ordinal -> {R.layout.view_list_team_bye}
                Types.TeamBanner.ordinal -> {R.layout.view_team_notification_banner}
                Types.BannerAd.ordinal -> {R.layout.view_ad_banner}
                else -> {R.layout.view_game}
            }

            // A plain anonymous holder; binding works on holder.itemView directly.
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun getItemCount(): Int { return items.size }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView

            // Binding goes by the class of the inflated root view, not by the view type. The
            // branches are checked in order, so the FrameLayout case only catches roots not
            // matched above.
            when (view) {
                is GameSectionView -> {
                    val header = items[position] as HeaderItem
                    view.bind(header.text)
                }
                is GameView -> {
                    val game = items[position] as Game
                    view.bind(game, scheduleTeam)
                    // The click handler reads the game captured at bind time and opens its detail
                    // screen for a result.
                    view.setDebouncedClickListener {
                        mainActivity?.let {
                            GameActivity.startForResult(game.id, it)
                        }
                    }
                }
                is TeamNotificationBannerView -> {
                    // Dismissing or tapping the banner turns it off for good. Tapping also opens
                    // the team list.
                    view.setListener(object : TeamNotificationBannerView.Listener {
                        override fun onBannerAction(clicked: Boolean) {
                            if (clicked) {
                                activity?.startActivity(Intent(view.context, TeamListActivity::class.java))
                            }
                            // Always hide
                            AppPrefs.setShowTeamNotificationBanner(false)

                            // Adjust list
                            items = items.toMutableList().apply {
                                removeAt(0)
                            }
                            requireView().findViewById<RecyclerView>(R.id.gameList).adapter?.notifyItemRemoved(0)
                        }
                    })
                }
                is ByeTeamsView -> {
                    val bye = items[position] as ByeItem
                    view.bind(bye.ids, teamModel)
                }
                is TeamByeView -> {
                    // Don't show on full schedule
                    if (scheduleTeam != null) {
                        val byeItem = items[position] as TeamByeItem
                        view.setByeWeek(byeItem.byeWeek)
                    }
                }
                is BannerAdView -> {
                    // Binds the banner ad to the fragment's lifecycle, allowing both banner and
                    // rectangle formats.
                    view.attachLifecycle(this@GameListFragment, BannerAdView.AdType.BannerAndRectangle)
                }
                is FrameLayout -> {
                    // Update ad
                    adManager?.updateNativeAdView(view, (items[position] as AdItem).index)
                }
            }
        }
    }
}
