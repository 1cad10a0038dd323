package com.selterex.app.analytics

import com.selterex.app.ads.Ad
import com.selterex.app.model.GameFilter
import com.selterex.library.base.model.Alarmable
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Team
import timber.log.Timber

/**
 * Stands in for the analytics service, which this build does not have: the app's events (ad
 * requests and results, favourites, views and settings) are one log line each.
 */
object AdAnalytics {

    fun onRequest(ad: Ad) = log("ad_request", ad.javaClass.simpleName)

    fun onLoaded(ad: Ad) = log("ad_loaded", ad.javaClass.simpleName)

    fun onFailed(ad: Ad) = log("ad_failed", ad.javaClass.simpleName)

    fun onClick(ad: Ad) = log("ad_click", ad.javaClass.simpleName)

    fun logFavoriteTeam(team: Team) = log("favorite_team", team.name)

    fun logFavoriteToggled(team: Team) = log("favorite_toggled", team.name)

    fun logTeamViewed(team: Team) = log("team_view", team.name)

    fun trackGameView(game: Game) = log("game_view", game.id)

    fun trackAlarm(alarmable: Alarmable) = log("alarm", alarmable.alarmId)

    fun trackGameFilters(filters: List<GameFilter>) = log("game_filters", filters.joinToString { "${it.type}:${it.value}" })

    fun logEvent(name: String) = log(name)

    /** [userProperty]: the value also describes the user, not just this moment. */
    fun logToggle(name: String, value: Boolean, userProperty: Boolean) = log(name, "$value${if (userProperty) " (user)" else ""}")

    fun logSetting(name: String, value: String, userProperty: Boolean) = log(name, "$value${if (userProperty) " (user)" else ""}")

    private fun log(event: String, value: Any? = null) {
        Timber.i("analytics: $event${if (value != null) " = $value" else ""}")
    }
}
