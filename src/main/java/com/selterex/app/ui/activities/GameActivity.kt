/*
 * Shows one game's detail screen: the game id from the launching intent is handed to the game view
 * model, and changes to the game or to alarms redraw the toolbar, the header and a live field
 * view. A timer refreshes the game locally while the lifecycle allows it, and each resume starts a
 * sync whose finish hides the toolbar's sync indicator. Five tabs of game fragments sit under the
 * header, and the starting tab depends on the game's state. Every way out of the screen, the early
 * exit included, returns RESULT_OK with a closed flag.
 */
package com.selterex.app.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selterex.app.R
import com.selterex.app.analytics.AdAnalytics
import com.selterex.app.global.BuildChannel
import com.selterex.app.model.data.AlarmViewModel
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.ui.adapters.SportsStatePagerAdapter
import com.selterex.app.ui.fragments.game.GamePlayerStatsFragment
import com.selterex.app.ui.fragments.game.GameStatsFragment
import com.selterex.app.ui.fragments.game.MatchupFragment
import com.selterex.app.ui.fragments.game.PlaysFragment
import com.selterex.app.ui.fragments.game.ScoresFragment
import com.selterex.app.ui.views.FootballFieldView
import com.selterex.app.ui.views.GameHeaderView
import com.selterex.app.ui.views.SportsTabLayout
import com.selterex.app.ui.views.SportsToolbar
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.library.base.model.Alarm
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.League
import com.selterex.library.base.model.data.GameViewModel
import com.selterex.library.base.util.LifecycleTimer
import com.sports.scores.football.schedule.kansas_city.chiefs.R as AppR

class GameActivity : SportsActivity() {
    private lateinit var adapter: GamePagerAdapter
    private var footballFieldView: FootballFieldView? = null

    override val layoutResourceId: Int
        get() = AppR.layout.activity_game

    val game: Game
        get() = model.game

    val toolbar: SportsToolbar
        get() = findViewById(R.id.toolbar)

    public override val notificationLayout: CoordinatorLayout
        get() = findViewById(R.id.coordinatorLayout)

    private val gameHeader: GameHeaderView
        get() = findViewById(R.id.gameHeader)

    /**
     * True from five minutes before the scheduled start until the game is complete or cancelled.
     * For example, with a start of 19:00 and a time of 18:56, 18:55 is already past, so the game
     * counts as in progress. A null result from minusMinutes gives false.
     */
    val gameIsInProgress: Boolean
        get() {
            if (game.isCompleteOrCancelled)
                return false
            return game.start.minusMinutes(5)?.isBeforeNow() ?: false
        }

    internal val model: GameViewModel by viewModels()
    private val alarmModel: AlarmViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<BannerAdView>(R.id.bannerAdView).apply {
            attachLifecycle(this@GameActivity)
        }

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        // A missing extra gives id 0. If setGameId returns null, the activity finishes and returns
        // before any observer, tab or view setup, so game is never read.
        model.setGameId(intent.getIntExtra(KEY_GAME_ID, 0)) ?: run {
            finish()
            return
        }
        // Only a successful result redraws the views, so a failed refresh leaves the previous game
        // on screen.
        model.gameObservable.observe(this, Observer { result ->
            result.getOrNull()?.let {
                updateViews()
            }
        })
        alarmModel.alarms.observe(this, Observer<Collection<Alarm>> {
            updateViews()
        })

        // setup updates for game
        val interval = League.gameUpdateInterval(BuildChannel.version)
        // The same interval serves as both timer arguments. Each tick refreshes locally by the id
        // of the game currently held.
        lifecycle.addObserver(LifecycleTimer(lifecycle, "game", interval, interval) {
            model.refreshGameLocal(game.id)
        })

        adapter = GamePagerAdapter()
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 2
        findViewById<SportsTabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        // getCount returns 5, which is more than three, so the tab strip scrolls.
        if (adapter.count > 3)
            findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
        // A complete game opens on tab 3, Stats (5 − 2). A started game with plays opens on Plays,
        // and one with only a boxscore opens on Stats. Cancelled, postponed or not-yet-started
        // games open on Matchup.
        findViewById<ViewPager>(R.id.viewPager).currentItem =
            if (!game.isCancelledOrPostponed) {
                if (game.isComplete)
                    adapter.count - 2
                else if (game.hasStarted && game.availablePlays)
                    1
                else if (game.hasStarted && game.availableBoxscore)
                    adapter.count - 2
                else
                    0
            } else
                0

        updateViews()

        AppPrefs.apply { gameViewCount = gameViewCount + 1 }
        AdAnalytics.trackGameView(game)
    }

    override fun onResume() {
        super.onResume()

        // The sync indicator stays visible until updateViews runs from an observer and hides it.
        toolbar.showSync()

        model.refreshGame(game.id)
    }

    private fun updateViews() {
        toolbar.apply {
            hideSync()
            updateFor(game)
        }

        gameHeader.bindGame(game)

        // A ViewStub can be inflated only once, so the inflated view is kept and only its
        // visibility is toggled on later updates.
        if (game.isLive) {
            if (footballFieldView == null)
                footballFieldView = findViewById<ViewStub>(R.id.footballFieldViewStub).inflate() as FootballFieldView

            footballFieldView?.visibility = View.VISIBLE
            footballFieldView?.bindLiveGame(game)
        } else {
            footballFieldView?.visibility = View.GONE
        }
    }

    /**
     * The result is set on every finish, including the early exit for an unknown id, so a caller
     * using startForResult always receives the closed flag.
     */
    override fun finish() {
        val intent = Intent().apply {
            putExtra("game_activity_closed", true)
        }

        setResult(Activity.RESULT_OK, intent)

        super.finish()
    }

    inner class GamePagerAdapter :
        SportsStatePagerAdapter(supportFragmentManager) {
        /**
         * Positions follow the tab titles below. Any position from 4 upward yields player stats.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> MatchupFragment.newInstance()
                1 -> PlaysFragment.create()
                2 -> ScoresFragment.newInstance()
                3 -> GameStatsFragment.newInstance()
                else -> GamePlayerStatsFragment.newInstance()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> getString(AppR.string.game_tab_matchup)
                1 -> getString(AppR.string.game_tab_plays)
                2 -> getString(AppR.string.game_tab_scores)
                3 -> getString(AppR.string.game_tab_stats)
                else -> getString(AppR.string.game_tab_player_stats)
            }
        }

        override fun getCount(): Int {
            return 5
        }
    }

    companion object {
        private const val KEY_GAME_ID = "gid"

        fun start(gameId: Int, context: Context) {
            val intent = Intent(context, GameActivity::class.java)
            intent.putExtra(KEY_GAME_ID, gameId)
            context.startActivity(intent)
        }

        /**
         * Uses MainActivity's request code so that MainActivity can recognise the result that
         * finish sets.
         */
        fun startForResult(gameId: Int, activity: MainActivity) {
            val intent = Intent(activity, GameActivity::class.java)
            intent.putExtra(KEY_GAME_ID, gameId)
            activity.startActivityForResult(intent, MainActivity.GAME_LIST_CLOSED_REQUEST_CODE)
        }
    }
}
