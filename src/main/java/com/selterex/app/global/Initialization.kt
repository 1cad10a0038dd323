/*
 * Runs the app's startup sequence and returns its outcome. It decides whether the league season
 * must be reloaded, either because the one-time reset fires or because no league data is stored.
 * Once the stored league's post-season end has passed and the device is connected, it fetches a
 * new season from the server; otherwise it uses the bundled raw league file. It then clears and
 * rewrites the league, team and game repositories. Next it may apply an app config update, then
 * refreshes alarms, favourite team, theme and notification channels, and finally updates stats.
 */
package com.selterex.app.global

import androidx.annotation.WorkerThread
import com.selterex.app.AppConfig
import com.selterex.app.SportsApp
import com.selterex.app.analytics.AdAnalytics
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.model.Settings
import com.selterex.app.model.Theme
import com.selterex.app.notification.PushNotificationManager
import com.selterex.app.utils.ConnectionChecker
import com.selterex.app.utils.ThemeColorPicker
import com.selterex.library.base.api.SeasonApi
import com.selterex.library.base.json.JsonParser
import com.selterex.library.base.extensions.TimeExtensions
import com.selterex.library.base.network.responses.LeagueSeasonResponse
import com.selterex.library.base.repository.AlarmRepo
import com.selterex.library.base.repository.AppRepo
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.LeagueRepo
import com.selterex.library.base.repository.StatsRepo
import com.selterex.library.base.repository.TeamRepo
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import okio.buffer
import okio.source
import org.joda.time.LocalDate
import timber.log.Timber

object Initialization {
    /**
     * Receives user-facing status text; on first launch each message is prefixed with a welcome
     * line.
     */
    interface ProgressListener {
        fun onProgressUpdated(message: String)
    }

    /**
     * initialize returns Ok unless checkAppUpdate and applyUpdate both succeed, which gives
     * OkUpdated.
     */
    enum class Result {
        Ok, OkUpdated, Error
    }

    /**
     * Epoch millis of the last markStarted call; zero means markFinished omits the duration.
     */
    private var startedAt = 0L

    private fun markStarted() {
        startedAt = System.currentTimeMillis()
    }

    private fun markFinished() {
        // With startedAt 1000 and a current time of 1450, this logs "finished in 450 ms".
        Timber.i("InitializationTask finished" + if (startedAt > 0) " in ${System.currentTimeMillis() - startedAt} ms" else "")
    }

    private fun reportResult(result: Result) {
        Timber.i("InitializationTask result: $result")
    }

    // Resets the server time once per reset marker, forcing the season data to be reloaded
    private fun resetOnce(): Boolean {
        // The comparison is exact, so any other stored marker, including none, triggers the reset.
        if (AppPrefs.getResetVersion() == "reset-2020-07-27") {
            return false
        }
        AppPrefs.setServerTime("2020-10-30 06:00:00")
        AppPrefs.setResetVersion("reset-2020-07-27")
        return true
    }

    /**
     * Does database and network work in sequence. shouldLoadModulesData also enables the timing
     * and the alarm, theme and notification block when no reload happened.
     */
    @WorkerThread
    suspend fun initialize(shouldLoadModulesData: Boolean, progressListener: ProgressListener? = null): Result {
        Timber.i("InitializationTask started")
        if (shouldLoadModulesData) {
            markStarted()
        }

        val isFirstLaunch = AppPrefs.isFirstLaunch()
        // The channel resolves to "kc", so every first launch enables the fancy theme.
        if (isFirstLaunch && BuildChannel.channel != "fancy") {
            AppPrefs.setFancyTheme(true)
        }

        if (AppPrefs.getInstallTime() <= 0) {
            AppPrefs.setInstallTime(System.currentTimeMillis())
        }
        val msg = if (isFirstLaunch) "Initializing the app,\nthis may take a few moments.\n\n" else ""

        val needToCheckAppUpdate = TimeExtensions.isOlderThan(AppRepo.lastUpdateCheck(), 75)
        // resetOnce runs first on every call, so its marker gets stored; hasLeagueData is only
        // asked when no reset happened.
        var shouldReloadSeason = resetOnce() || !LeagueRepo.hasLeagueData()
        var responseData: LeagueSeasonResponse? = null
        // try to load from server.. if not found, then fallback to loading storage data
        if (ConnectionChecker.isConnected()) {
            val league = LeagueRepo.findLeague(BuildChannel.version)
            val postSeasonEnd = league?.postSeasonEnd
            // With no stored league, postSeasonEnd is null and the server is skipped.
            if (postSeasonEnd != null && TimeExtensions.hasPassed(postSeasonEnd)) {
                Timber.d("calling season api...")
                // Falls back to an empty season string when no league is found.
                val leagueSeason = LeagueRepo.findLeague(BuildChannel.version)?.season ?: ""
                val response = SeasonApi.getLeagueSeason(BuildChannel.version, leagueSeason).body()
                // A null body leaves shouldReloadSeason unchanged, so the local file may still be
                // used below.
                if (response != null) {
                    responseData = response
                    shouldReloadSeason = true
                    AppPrefs.setServerTime(response.serverTime)
                    Timber.d("received new season for: " + response.league.shortName)
                }
            }
        }

        if (shouldReloadSeason) {
            // Cleared before saving, so no rows from the previous season remain.
            LeagueRepo.clear()
            TeamRepo.clear()
            GameRepo.clear()
            progressListener?.onProgressUpdated(msg + "...updating teams...")

            // fallback to using default
            if (responseData == null) {
                Timber.d("using local file for season")
                val source = SportsApp.getContext().resources.openRawResource(R.raw.league).source()
                responseData = JsonParser.parse(source.buffer(), LeagueSeasonResponse::class.java)
            }

            Timber.d("loading season into db")
            // If parsing yields null, the repositories stay empty after the clears.
            responseData?.let {
                LeagueRepo.saveLeagues(listOf(it.league))
                LeagueRepo.saveConferences(it.conferences)
                LeagueRepo.saveDivisions(it.divisions)
                TeamRepo.saveTeams(it.teams)
                progressListener?.onProgressUpdated(msg + "...updating games...")
                GameRepo.saveGames(it.games)
            }
        }

        // True after any reload, or while today is before the post-season start.
        val shouldUpdateApp = shouldReloadSeason || AppConfig.league.postSeasonStart.isAfter(LocalDate())

        var result = Result.Ok
        if (ConnectionChecker.isConnected() && (needToCheckAppUpdate || shouldUpdateApp)) {
            progressListener?.onProgressUpdated(if (AppPrefs.isFirstLaunch()) msg + "...updating scores..." else "...updating games...")
            if (shouldUpdateApp) {
                // Any failure is logged and result stays Ok.
                try {
                    val response = AppRepo.checkAppUpdate(BuildChannel.version, AppPrefs.getLastUpdated())
                    AppConfig.applyUpdate(response)
                    result = Result.OkUpdated
                } catch (ex: Throwable) {
                    ConnectionChecker.logError("app update initialization task, since: " + AppPrefs.getLastUpdated(), ex)
                }

            } else {
                // This branch makes no update call; it only logs the current result
                // asynchronously.
                CoroutineScope(Dispatchers.Default).launch { reportResult(result) }
            }
        }

        if (shouldLoadModulesData || shouldUpdateApp) {
            AlarmRepo.refreshAlarms()
            if (isFirstLaunch) {
                // Runs only on first launch with a configured team; the saved theme is built from
                // that team.
                AppConfig.team?.let {
                    it.addAsFavorite()
                    val theme = Theme(it)
                    Settings.getInstance().theme = theme
                    Settings.getInstance().save()
                    AdAnalytics.logFavoriteTeam(it)
                }
            }
            val currentVersion = ThemeColorPicker.currentVersion()
            // The stored version only ever increases.
            if (AppPrefs.getStoredVersion() < currentVersion) {
                AppPrefs.setStoredVersion(currentVersion)
            }
            PushNotificationManager.updateTeamChannels(SportsApp.getContext())
        }
        // Reports a duration only if this call or an earlier one set startedAt.
        markFinished()
        // Stats are updated on every run, whichever branches were taken.
        StatsRepo.updateStats(BuildChannel.version)
        return result
    }
}
