package com.selterex.library.base.model

import com.selterex.library.base.repository.LeagueRepo
import com.squareup.moshi.JsonClass
import org.joda.time.LocalDate

@Suppress("EnumEntryName")
enum class Sport { football, college_football, baseball, basketball, hockey }

@JsonClass(generateAdapter = true)
class League(
    val id: Int,
    val name: String,
    val shortName: String,
    val sport: Sport = Sport.football,
    val season: String,
    val seasonStart: LocalDate,
    val postSeasonStart: LocalDate,
    val postSeasonEnd: LocalDate,
    val active: Boolean = true
) {
    companion object {
        /** How often live games are refreshed, in ms. */
        fun gameUpdateInterval(version: Int): Long = when (sportOf(version)) {
            Sport.baseball -> 20_000L
            else -> 30_000L
        }

        /** The sport of a league id: the stored league's, else this build's (football). */
        private fun sportOf(leagueId: Int): Sport = LeagueRepo.findLeague(leagueId)?.sport ?: Sport.football

        fun isCFB(leagueId: Int) = sportOf(leagueId) == Sport.college_football
        /**
         * Only college football counts as college here.
         */
        fun isCollege(leagueId: Int) = isCFB(leagueId)
        /**
         * College football counts as football too.
         */
        fun isFootball(leagueId: Int) = sportOf(leagueId).let { it == Sport.football || it == Sport.college_football }
        fun isBaseball(leagueId: Int) = sportOf(leagueId) == Sport.baseball
        fun isBasketball(leagueId: Int) = sportOf(leagueId) == Sport.basketball
        fun isHockey(leagueId: Int) = sportOf(leagueId) == Sport.hockey

        /** "1st".."4th" for a quarter (periods, innings), then "OT", "2OT"; "" for none. */
        fun periodOrdinal(period: Int?, leagueId: Int): String {
            val number = period ?: return ""
            // Periods in regulation: hockey has 3, other sports 4. Baseball has no overtime, so
            // every inning gets an ordinal and the OT branches are never reached.
            val regulation = when (sportOf(leagueId)) {
                Sport.hockey -> 3
                Sport.baseball -> Int.MAX_VALUE
                else -> 4
            }
            // With 4 regular periods, 5 gives "OT" and 6 gives "2OT". In hockey, 4 is already
            // "OT". Zero or a negative number gives "" like null.
            return when {
                number <= 0 -> ""
                number <= regulation -> ordinal(number)
                number == regulation + 1 -> "OT"
                else -> "${number - regulation}OT"
            }
        }

        internal fun ordinal(n: Int): String {
            // 11, 12 and 13 take "th" even though they end in 1, 2 or 3, e.g. 11th and 112th.
            // Otherwise the last digit decides: 21st, 22nd, 103rd.
            val suffix = if (n % 100 in 11..13) "th" else when (n % 10) {
                1 -> "st"
                2 -> "nd"
                3 -> "rd"
                else -> "th"
            }
            return "$n$suffix"
        }
    }
}

@JsonClass(generateAdapter = true)
class Conference(
    val id: Int,
    val leagueId: Int,
    val name: String,
    val shortName: String
)

@JsonClass(generateAdapter = true)
class Division(
    val id: Int,
    val leagueId: Int,
    val conferenceId: Int,
    val name: String,
    val shortName: String
) {
    /** The division's full name, e.g. "AFC West". */
    val displayName: String
        get() = name
}

/** College divisions of the game filter; a filter's value is the ordinal. */
enum class CollegeDivision(val label: String) {
    /**
     * A saved filter value is the ordinal, so reordering these entries changes what saved filters
     * mean.
     */
    FBS("FBS"), FCS("FCS")
}

/**
 * The ranking poll of college leagues. This league publishes none, so no team has a rank.
 */
object Poll {
    @Suppress("UNUSED_PARAMETER")
    fun rankFor(team: Team): Int? = null

    fun getCurrentLabel(): String = "Top 25"
}

/** The "notify before the start" choices: push topic and minutes before kickoff. */
object GamePushTopic {
    /**
     * Topic names follow "game_start_<minutes>", e.g. "game_start_15" is paired with 15.
     */
    private val startMinutes = listOf(0, 5, 10, 15, 30, 60).map { "game_start_$it" to it }

    fun getStartMinutes(): List<Pair<String, Int>> = startMinutes
}
