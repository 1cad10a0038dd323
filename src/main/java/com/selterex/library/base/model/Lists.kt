package com.selterex.library.base.model

import com.selterex.library.base.repository.TeamRepo
import com.squareup.moshi.JsonClass
import org.joda.time.DateTime

/** One standings table ("Divisions", "Conferences", "League"). */
@JsonClass(generateAdapter = true)
class Standings(
    val title: String,
    val hasRanks: Boolean = false,
    val rows: List<StandingsRow>? = null
)

/** A group header (values: name, "W", "L", ...) or a team's line (values: name, "10", "3", ...). */
@JsonClass(generateAdapter = true)
class StandingsRow(
    val isHeaderRow: Boolean = false,
    val conferenceId: Int? = null,
    val teamId: Int? = null,
    val rank: Int? = null,
    val values: List<String>? = null
) : StandingsTableItem {
    /**
     * Looked up in TeamRepo on every read, not kept in the row.
     */
    val team: Team?
        get() = TeamRepo.getTeam(teamId)
}

/**
 * Moshi's generated adapter fails the parse when id or link is missing. Every other field falls
 * back to its default.
 */
@JsonClass(generateAdapter = true)
class NewsItem(
    val id: String,
    val title: String? = null,
    val date: DateTime? = null,
    val img: String? = null,
    val link: String,
    val teamId: Int? = null
)

/**
 * id, round, roundPick, overallPick and teamId must be in the JSON or the parse fails. The player
 * fields may be absent.
 */
@JsonClass(generateAdapter = true)
class DraftPick(
    val id: Int,
    val round: Int,
    val roundPick: Int,
    val overallPick: Int,
    val teamId: Int,
    val fromTeamId: Int? = null,
    val drafted: Boolean = false,
    val name: String? = null,
    val position: String? = null,
    val school: String? = null,
    val height: String? = null,
    val weight: String? = null,
    val homeTown: String? = null,
    val info: DraftPickInfo? = null
) {
    /** The round as the detail screen writes it after "Round ". */
    val roundDisplay: String
        get() = round.toString()

    /**
     * Looked up in TeamRepo on every read.
     */
    val team: Team?
        get() = TeamRepo.getTeam(teamId)

    /** The team the pick was traded from. */
    val fromTeam: Team?
        get() = fromTeamId?.let { TeamRepo.getTeam(it) }
}

@JsonClass(generateAdapter = true)
class DraftPickInfo(
    val pictureUrl: String? = null,
    val summary: String? = null,
    val analysis: String? = null
)

/** A message the server asks the app to show once. */
@JsonClass(generateAdapter = true)
class AlertInfo(
    val id: String,
    val title: String? = null,
    val message: String? = null,
    val url: String? = null
)
