package com.selterex.app.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.selterex.app.SportsApp
import com.selterex.app.extensions.isScoreHidden
import com.selterex.app.global.BuildChannel
import com.selterex.app.model.Settings
import com.selterex.app.utils.ConnectionChecker
import com.selterex.app.utils.ThemeColorPicker
import com.selterex.library.base.api.SeasonApi
import com.selterex.library.base.extensions.toDateDisplay
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.data.GameListViewModel
import com.selterex.library.base.repository.AppRepo
import com.selterex.library.base.repository.GameRepo
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import timber.log.Timber

/**
 * The widget's rows: this week's games. Each reload of the data first asks the server for the
 * live and changed games when a network is up (it runs on a binder thread, so it may block).
 */
class SportsRemoteViewFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    private var games: List<Game> = emptyList()

    /**
     * Nothing to set up; data loads in onDataSetChanged.
     */
    override fun onCreate() {}

    override fun onDataSetChanged() {
        // Offline, the widget shows the stored games without asking the server.
        if (ConnectionChecker.isConnected()) {
            refresh()
        }
        // Read after the refresh, so it includes games the server just sent.
        games = games()
    }

    override fun onDestroy() {
        // getCount is 0 until the next data change.
        games = emptyList()
    }

    override fun getCount() = games.size

    override fun getViewAt(position: Int): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.view_widget_game)
        // A position past the list gets the empty layout.
        val game = games.getOrNull(position) ?: return rv
        val scoreColor = ThemeColorPicker.pickColor(R.color.game_score_dark, R.color.game_score_light)
        val recordColor = ThemeColorPicker.pickColor(R.color.game_record_dark, R.color.game_record_light)
        val liveColor = ThemeColorPicker.pickColor(R.color.game_score_in_progress_dark, R.color.game_score_in_progress_light)

        rv.setTextViewText(R.id.widgetAwayView, teamName(game.awayTeam))
        rv.setTextViewText(R.id.widgetHomeView, teamName(game.homeTeam))
        // Scores show only once the game has started and are not hidden. Otherwise the fields are
        // blank.
        val showScores = game.hasStarted && !game.isScoreHidden()
        rv.setTextViewText(R.id.widgetAwayScoreView, if (showScores) game.awayScore.toString() else "")
        rv.setTextViewText(R.id.widgetHomeScoreView, if (showScores) game.homeScore.toString() else "")
        for (id in listOf(R.id.widgetAwayView, R.id.widgetHomeView, R.id.widgetAwayScoreView, R.id.widgetHomeScoreView)) {
            // Names and scores share one colour, the live colour while the game is live.
            rv.setTextColor(id, if (game.isLive) liveColor else scoreColor)
        }

        val live = game.live
        rv.setTextViewText(R.id.widgetStatusView, when {
            // Delayed or suspended live games fall to the status text instead of live.liveStatus.
            game.isLive && live != null && !game.isDelayed && !game.isSuspended -> live.liveStatus(liveColor, false)
            // Scheduled games show the date, then the status, on two lines.
            game.isScheduled -> "${game.start.toDateDisplay(context)}\n${game.statusDisplay(context, false)}"
            else -> game.statusDisplay(context, game.isScoreHidden())
        })
        rv.setTextColor(R.id.widgetStatusView, recordColor)

        // Read by the provider's GAME_TAP template.
        rv.setOnClickFillInIntent(R.id.widgetGameRow, Intent().putExtra("gid", game.id))
        return rv
    }

    private fun teamName(team: Team?) =
        if (Settings.instance.showLongTeamNames) team?.fullName.orEmpty() else team?.name.orEmpty()

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount() = 1

    /**
     * Uses the game id, so ids stay stable as hasStableIds promises. Falls back to the position.
     */
    override fun getItemId(position: Int) = games.getOrNull(position)?.id?.toLong() ?: position.toLong()

    override fun hasStableIds() = true

    companion object {
        /** When this widget last loaded games from the server (ms), kept across restarts. */
        private var refreshed: Long
            get() = prefs().getLong("refreshed", 0L)
            set(value) = prefs().edit().putLong("refreshed", value).apply()

        /**
         * The widget's own preference file, separate from any other preferences.
         */
        private fun prefs() = SportsApp.appContext().getSharedPreferences("widget", Context.MODE_PRIVATE)

        /** Loads the games live now or changed since the last refresh (the app's or the widget's). */
        fun refresh() {
            // Starts from the later of refreshed and AppRepo.getLastGamedayStatusCode(). At 0 no
            // since value is sent.
            val since = maxOf(refreshed, AppRepo.getLastGamedayStatusCode())
            try {
                // Blocks the calling thread until the request returns, so callers must be off the
                // main thread.
                val live = runBlocking {
                    SeasonApi.service.getLiveGames(BuildChannel.version, if (since > 0) DateTime(since).toString() else null)
                }
                GameRepo.updateGames(live)
                // Stamped only on success, so after a failure the next refresh asks from the same
                // point.
                refreshed = DateTimeUtils.currentTimeMillis()
            } catch (e: Exception) {
                // A failure leaves the stored games as they are.
                Timber.w(e, "widget refresh")
            }
        }

        /**
         * The week is taken from today's local date.
         */
        private fun week(): String = GameListViewModel().footballWeekForDate(LocalDate.now())

        /** The games of the week being played, in start order. */
        fun games(): List<Game> = GameRepo.gamesForWeek(week())

        fun hasLiveGames(games: List<Game>) = games.any { it.isLive }

        fun hasUpcomingGames(games: List<Game>) = games.any { it.isScheduled }

        /** The header's title, e.g. "Week 14"; "" when there are no games. */
        fun title(): String = week()

        /** The last refresh of the games, the app's live updates included. */
        fun lastUpdated(): DateTime = DateTime(maxOf(refreshed, AppRepo.getLastGamedayStatusCode()))
    }
}
