package com.selterex.library.base.model

import android.content.Context
import android.text.format.DateFormat
import com.selterex.library.base.R
import com.selterex.library.base.model.football.FootballLive
import com.selterex.library.base.repository.AlarmRepo
import com.selterex.library.base.repository.TeamRepo
import com.selterex.library.base.repository.TimeZoneRepo
import com.squareup.moshi.JsonClass
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import kotlin.math.abs

/**
 * One game of the schedule. The flags come from [status]; [live], [plays] and [boxscore] are only
 * filled by the live and detail requests.
 */
@JsonClass(generateAdapter = true)
data class Game(
    val id: Int,
    val leagueId: Int,
    /** "pre", "regular" or "post". */
    val seasonType: String = REGULAR,
    val week: String = "",
    val weekDisplay: String = week,
    val gameNumber: Int = 1,
    val homeId: Int,
    val awayId: Int,
    val start: DateTime,
    val timeTBD: Boolean = false,
    val status: String = SCHEDULED,
    val homeScore: Int = 0,
    val awayScore: Int = 0,
    val tv: String? = null,
    val radio: String? = null,
    val ticketUrl: String? = null,
    val odds: Odds? = null,
    val live: FootballLive? = null,
    val plays: GamePlays? = null,
    val boxscore: Boxscore? = null,
    val listComplete: ListComplete? = null,
    val listPreview: ListPreview? = null
) : Alarmable, GameItem {

    /**
     * Copies the game's status into live on every construction, copy() included, so both report
     * the same status.
     */
    init {
        live?.status = status
    }

    /**
     * The "g" prefix keeps game alarm ids apart from team ids ("t" plus the team's id).
     */
    override val alarmId: String
        get() = "g$id"

    /** The day of the start in the user's time zone. */
    val startDay: LocalDate
        get() = start.withZone(TimeZoneRepo.instance.zone).toLocalDate()

    /**
     * Exact, case-sensitive matches against the constants below; an unknown status sets none of
     * these flags.
     */
    val isScheduled: Boolean get() = status == SCHEDULED
    /**
     * Pregame, delayed and suspended count as live, so this is true before the kickoff.
     */
    val isLive: Boolean get() = status in LIVE
    val isDelayed: Boolean get() = status == DELAYED
    val isSuspended: Boolean get() = status == SUSPENDED
    val isComplete: Boolean get() = status == FINAL || status == FINAL_OT
    val isFinalOvertime: Boolean get() = status == FINAL_OT
    /** Football games end in overtime, never in a shoot-out. */
    val isFinalShootOut: Boolean get() = false
    /**
     * Postponed and cancelled games are not complete: isComplete is false for them.
     */
    val isCancelledOrPostponed: Boolean get() = status == POSTPONED || status == CANCELLED
    val isCompleteOrCancelled: Boolean get() = isComplete || isCancelledOrPostponed
    val isTimeTBD: Boolean get() = timeTBD
    /**
     * True for any gameNumber above 1, e.g. 2 or 3.
     */
    val isGame2: Boolean get() = gameNumber > 1
    val isPreseason: Boolean get() = seasonType == PRE
    val isRegularSeason: Boolean get() = seasonType == REGULAR
    val isPostSeason: Boolean get() = seasonType == POST

    /** Kicked off: under way (pregame is not) or over. */
    val hasStarted: Boolean get() = isComplete || (isLive && status != PREGAME)

    /** A close-game alert goes out in the fourth quarter (or later) of a one-score game. */
    val hasShownCloseGameNotification: Boolean
        get() = isComplete || ((live?.quarter ?: 0) >= 4 && abs(homeScore - awayScore) <= 8)

    /** The leader's id; null for a tie. */
    val winningTeamId: Int?
        get() = when {
            // Null on a tie, 0-0 before the start included.
            homeScore > awayScore -> homeId
            awayScore > homeScore -> awayId
            else -> null
        }

    /**
     * Looked up in TeamRepo on each access; null when the team isn't stored.
     */
    val homeTeam: Team? get() = TeamRepo.getTeam(homeId)
    val awayTeam: Team? get() = TeamRepo.getTeam(awayId)
    /**
     * Empty when the team isn't stored.
     */
    val homeTeamName: String get() = homeTeam?.name ?: ""
    val awayTeamName: String get() = awayTeam?.name ?: ""

    /**
     * The game's own alarm or either team's; up to three repo reads per access.
     */
    val hasGameOrTeamAlarm: Boolean
        get() = listOf(alarmId, "t$homeId", "t$awayId").any { AlarmRepo.getAlarm(it) != null }

    /**
     * Blank strings count as absent: spread "" with total "O/U 47.5" is still true.
     */
    val hasOdds: Boolean
        get() = odds?.let { !it.spread.isNullOrBlank() || !it.moneyline.isNullOrBlank() || !it.total.isNullOrBlank() } == true

    val availablePlays: Boolean get() = plays != null
    val availableBoxscore: Boolean get() = boxscore != null

    val liveBase: FootballLive? get() = live
    val footballLive: FootballLive? get() = live

    /** The status in words: "Final", "Final/OT" ("Final" while the score is hidden), "Postponed"... */
    fun statusDisplay(context: Context, hideScore: Boolean): CharSequence = when (status) {
        // Statuses not listed, scheduled among them, show "TBD" or the start in the user's zone
        // ("H:mm" on 24-hour devices).
        FINAL -> context.getString(R.string.lib_status_final)
        // With the score hidden, "Final/OT" would reveal a tie after regulation, so plain "Final"
        // is shown.
        FINAL_OT -> context.getString(if (hideScore) R.string.lib_status_final else R.string.lib_status_final_ot)
        POSTPONED -> context.getString(R.string.lib_status_postponed)
        CANCELLED -> context.getString(R.string.lib_status_cancelled)
        DELAYED -> context.getString(R.string.lib_status_delayed)
        SUSPENDED -> context.getString(R.string.lib_status_suspended)
        HALFTIME -> context.getString(R.string.lib_status_halftime)
        PREGAME -> context.getString(R.string.lib_status_pregame)
        IN_PROGRESS -> context.getString(R.string.lib_status_in_progress)
        else -> if (timeTBD) context.getString(R.string.lib_status_tbd) else
            DateTimeFormat.forPattern(if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a")
                .withZone(TimeZoneRepo.instance.zone).print(start)
    }

    companion object {
        const val PRE = "pre"
        const val REGULAR = "regular"
        const val POST = "post"

        const val SCHEDULED = "scheduled"
        const val PREGAME = "pregame"
        const val IN_PROGRESS = "in_progress"
        const val HALFTIME = "halftime"
        const val DELAYED = "delayed"
        const val SUSPENDED = "suspended"
        const val FINAL = "final"
        const val FINAL_OT = "final_ot"
        const val POSTPONED = "postponed"
        const val CANCELLED = "cancelled"

        /**
         * Statuses that make isLive true.
         */
        private val LIVE = setOf(PREGAME, IN_PROGRESS, HALFTIME, DELAYED, SUSPENDED)
    }
}

/**
 * Each line is optional; Game.hasOdds is true when any one is non-blank.
 */
@JsonClass(generateAdapter = true)
class Odds(
    /** e.g. "KC -3.5" */
    val spread: String? = null,
    val moneyline: String? = null,
    /** e.g. "O/U 47.5" */
    val total: String? = null
) {
    /** Football lines lead with the spread, the other sports with the moneyline. */
    fun spreadOrMoneyline(leagueId: Int): CharSequence? =
        if (League.isFootball(leagueId)) spread ?: moneyline else moneyline ?: spread
}

/** Read by JsonParser, where a side may be null as [T] allows (a quarter not played yet). */
class HomeAway<T>(val home: T, val away: T)
