package com.selterex.library.base.model

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import androidx.annotation.ColorInt
import com.selterex.library.base.model.baseball.BaseballPlaysStatus
import com.selterex.library.base.model.baseball.Inning
import com.selterex.library.base.model.baseball.Pitcher
import com.selterex.library.base.model.football.Drive
import com.selterex.library.base.repository.TeamRepo
import com.squareup.moshi.JsonClass

/** A game's plays: drives in football, innings in baseball, a flat list in the other sports. */
@JsonClass(generateAdapter = true)
class GamePlays(
    val drives: List<Drive>? = null,
    val innings: List<Inning>? = null,
    val plays: List<Play>? = null,
    val baseballPlaysStatus: BaseballPlaysStatus? = null
)

/**
 * Every part is optional; hasPlayerStats is set by the server apart from the player lists.
 */
@JsonClass(generateAdapter = true)
class Boxscore(
    val linescore: List<LinescoreColumn>? = null,
    val gameStats: List<ComparisonRow>? = null,
    val hasPlayerStats: Boolean = false,
    val homePlayerStats: List<PlayerStatRow>? = null,
    val awayPlayerStats: List<PlayerStatRow>? = null
)

/** One column of the line score: "1".."4", "OT", "T". */
@JsonClass(generateAdapter = true)
class LinescoreColumn(
    val label: String? = null,
    val values: HomeAway<String?>? = null
)

/** One line of the team comparison; [percents] are the bars' shares (0..1). */
@JsonClass(generateAdapter = true)
class ComparisonRow(
    val label: String? = null,
    val values: HomeAway<String?>? = null,
    val percents: HomeAway<Float>? = null,
    val homeAdvantage: Boolean? = null,
    val isHeaderRow: Boolean = false,
    val isSecondaryRow: Boolean = false
)

/**
 * A row of a boxscore player table: a section header (values[0] the section name, then the column
 * labels) or a player's numbers in the same columns (values[0] the player's name).
 */
@JsonClass(generateAdapter = true)
class PlayerStatRow(
    val isHeader: Boolean = false,
    val values: List<String>? = null,
    val player: Player? = null
)

@JsonClass(generateAdapter = true)
class Player(
    val id: Int,
    val name: String,
    val position: String? = null,
    val number: String? = null,
    val teamId: Int? = null,
    val externalId: String? = null
) {
    val team: Team?
        get() = TeamRepo.getTeam(teamId)

    /** "P. Mahomes  QB" with the position smaller and in [secondaryColor]. */
    fun labelForTable(@ColorInt secondaryColor: Int): CharSequence {
        // Only the name when the position is null or blank.
        val text = SpannableStringBuilder(name)
        val pos = position?.takeIf { it.isNotBlank() } ?: return text
        // Skips the two spaces so only the position is styled: "P. Mahomes" is 10 long, so "QB"
        // spans 12 to 14.
        val from = text.length + 2
        text.append("  ").append(pos)
        text.setSpan(ForegroundColorSpan(secondaryColor), from, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(RelativeSizeSpan(0.8f), from, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }
}

/** The decisions of a finished baseball game. */
@JsonClass(generateAdapter = true)
class ListComplete(
    val winningPitcher: Pitcher? = null,
    val losingPitcher: Pitcher? = null,
    val savingPitcher: Pitcher? = null
)

/** The probable starters of a coming baseball game. */
@JsonClass(generateAdapter = true)
class ListPreview(
    val awayProbable: Probable? = null,
    val homeProbable: Probable? = null
)

@JsonClass(generateAdapter = true)
class Probable(
    val name: String,
    /** e.g. "10-4, 3.12 ERA" */
    val line: String? = null
) {
    /** "KC: J. Smith (10-4, 3.12 ERA)". */
    fun probableLine(team: Team?): CharSequence =
        listOfNotNull(team?.shortName?.let { "$it:" }, name, line?.let { "($it)" }).joinToString(" ")
}

/** A hockey or basketball play. */
@JsonClass(generateAdapter = true)
class Play(
    val period: Int? = null,
    val teamId: Int? = null,
    /** The clock, e.g. "12:30". */
    val time: String? = null,
    /** What happened, e.g. "Goal" or "Penalty"; the full description starts with it. */
    val event: String? = null,
    val description: String? = null,
    /** The score after a scoring play, e.g. "2-1". */
    val score: String? = null,
    val isPenalty: Boolean = false,
    val isScore: Boolean = false
) : PlayItem {
    /**
     * Looked up in TeamRepo on each access.
     */
    val team: Team?
        get() = TeamRepo.getTeam(teamId)

    /** The clock as shown in the list ("0:00" when unknown). */
    val timeDisplay: String
        get() = time?.takeIf { it.isNotBlank() } ?: "0:00"

    /**
     * Event then description, blanks dropped: "Goal" and "Scored by X" give "Goal Scored by X";
     * neither gives "".
     */
    val fullDescription: String
        get() = listOfNotNull(event, description).filter { it.isNotBlank() }.joinToString(" ")

    /** "1st Period" (hockey), "2nd Quarter", "OT". */
    fun periodDisplay(leagueId: Int): String {
        val ordinal = League.periodOrdinal(period, leagueId)
        return when {
            // An empty ordinal or an overtime label ending in "OT" is returned as is, with no
            // suffix.
            ordinal.isEmpty() || ordinal.endsWith("OT") -> ordinal
            // Hockey plays are in periods; every other league gets "Quarter".
            League.isHockey(leagueId) -> "$ordinal Period"
            else -> "$ordinal Quarter"
        }
    }
}
