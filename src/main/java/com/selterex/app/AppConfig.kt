/*
 * Process-wide app state built from the repositories, Settings and AppPrefs, plus server-driven
 * flags that applyUpdate pushes in. Getters such as league, team and isDarkTheme read their
 * sources on each access. showUpgrade, alertInfo and showInterstitial hold only what the last
 * non-null update set in memory.
 */
package com.selterex.app

import androidx.annotation.DrawableRes
import com.selterex.app.ads.AdController
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.global.BuildChannel
import com.selterex.app.model.Settings
import com.selterex.app.model.Waterfall
import com.selterex.library.base.model.AlertInfo
import com.selterex.library.base.model.League
import com.selterex.library.base.model.Team
import com.selterex.library.base.network.responses.AppUpdateResponse
import com.selterex.library.base.repository.LeagueRepo
import com.selterex.library.base.repository.TeamRepo
import com.sports.scores.football.schedule.kansas_city.chiefs.R

object AppConfig {

	var showUpgrade = false
		private set

	@DrawableRes
	val menuIconRes = R.drawable.menu_football

	/**
	 * Throws if LeagueRepo has no active league for the build version.
	 */
	val league: League
		get() = LeagueRepo.getActiveLeague(BuildChannel.version)!!

	val team: Team?
		get() {
			// A teamId of 0 means unresolved. If the channel has no team, it stays 0 and the
			// lookup repeats on every read.
			if (teamId == 0) {
				teamId = TeamRepo.getByChannel(BuildChannel.channel)?.id ?: 0
			}
			return TeamRepo.getTeam(teamId)
		}

	val isDarkTheme: Boolean
		/**
		 * The JvmName keeps this getter from clashing on the JVM with the isDarkTheme() function
		 * below.
		 */
		@JvmName("darkTheme") get() = Settings.getInstance().darkTheme

	fun isDarkTheme() = isDarkTheme

	val isOffline: Boolean
		get() = !LeagueRepo.isActive

	val emptyText: String
		get() = ""

	val shouldShowRatePrompt: Boolean
		get() {
			val prefs = AppPrefs
			// 604800000 ms is one week since the first launch
			return showInterstitial && prefs.launchCount > 4 && System.currentTimeMillis() - prefs.firstLaunchTime > 604800000L
		}

	var alertInfo: AlertInfo? = null
		private set

	val sportName: String
		get() = league.sport.name

	private var teamId: Int = 0

	/**
	 * Lives only in memory, so it is false until applyUpdate sets it in this process.
	 */
	private var showInterstitial: Boolean = false

	val isConnected: Boolean
		get() = LeagueRepo.isActive

	fun getPlayerPicture(externalId: String): Pair<String, Double>? {
		return if (Settings.getInstance().showPlayerPics) Pair("http://static.nfl.com/static/" +
				"content/public/static/img/fantasy/transparent/200x200/$externalId.png", 1.0) else null
	}

	fun applyUpdate(response: AppUpdateResponse?) {
		if (response != null) {
			showInterstitial = response.showInterstitial
			AppPrefs.hideLogs = response.hideLogs ?: 100
			AppPrefs.serverTime = response.serverTime
			AppPrefs.defaultTab = response.defaultTab
			AppPrefs.gameListRectanglePosition = response.gameListRectanglePosition ?: -1
			showUpgrade = response.showUpgrade
			// An empty waterfall map leaves the saved waterfalls as they were. The controller
			// refresh runs only after Settings holds the new list.
			if (response.waterfalls.isNotEmpty()) {
				val waterfalls = ArrayList<Waterfall>()
				for ((key, value) in response.waterfalls) {
					waterfalls.add(Waterfall(key, value))
				}
				Settings.getInstance().adWaterfalls = waterfalls
				AdController.refreshWaterfalls()
			}
			AppPrefs.adKeys = response.adKeys
			alertInfo = response.alertInfo
            // The server can switch hidden features on but never off.
            if (response.showHiddenFeatures) {
                if (!Settings.getInstance().showHiddenFeatures) {
                    Settings.getInstance().showHiddenFeatures = true
                }
            }
			Settings.getInstance().showPlayerPics = response.showPlayerPics

			// One save persists every Settings change above, while AppPrefs values are assigned
			// directly.
			Settings.getInstance().save()
		}
	}

}
