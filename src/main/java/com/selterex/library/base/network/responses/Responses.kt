package com.selterex.library.base.network.responses

import com.selterex.library.base.model.AlertInfo
import com.selterex.library.base.model.Conference
import com.selterex.library.base.model.Division
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.League
import com.selterex.library.base.model.NewsItem
import com.selterex.library.base.model.Team
import com.squareup.moshi.JsonClass

/** A whole season: the bundled league.json and the answer of /season. */
@JsonClass(generateAdapter = true)
class LeagueSeasonResponse(
    /** e.g. "2026-12-12 18:00:00" */
    val serverTime: String,
    val league: League,
    val conferences: List<Conference> = emptyList(),
    val divisions: List<Division> = emptyList(),
    val teams: List<Team> = emptyList(),
    val games: List<Game> = emptyList()
)

/** The app's remote settings (ads, alert, flags) from /app. */
@JsonClass(generateAdapter = true)
class AppUpdateResponse(
    val serverTime: String,
    val showInterstitial: Boolean = false,
    val hideLogs: Int? = null,
    val defaultTab: String? = null,
    val gameListRectanglePosition: Int? = null,
    val showUpgrade: Boolean = false,
    /** Placement ("banner", "native") to its ad networks in order ("admob", "verizon"). */
    val waterfalls: Map<String, List<String>> = emptyMap(),
    val adKeys: Map<String, String>? = null,
    val alertInfo: AlertInfo? = null,
    val showHiddenFeatures: Boolean = false,
    val showPlayerPics: Boolean = false
)

/**
 * League-wide and team news. Either list defaults to null when the answer leaves it out, so a
 * caller can tell an absent list from an empty one.
 */
@JsonClass(generateAdapter = true)
class NewsResponse(
    val league: List<NewsItem>? = null,
    val team: List<NewsItem>? = null
)
