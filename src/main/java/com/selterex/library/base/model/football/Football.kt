/*
 * Holds football's live state, field info, drives and plays as Moshi parses them, and resolves
 * team ids through TeamRepo each time they are read. FootballLive's status is transient, so it is
 * not parsed; the holding game sets it when the game is built, and the halftime and pregame checks
 * read it. liveStatus builds a coloured label from the quarter and clock. In detailed mode it adds
 * downAndDistance, but never at halftime or before the game.
 */
package com.selterex.library.base.model.football

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.HomeAway
import com.selterex.library.base.model.League
import com.selterex.library.base.model.PlayItem
import com.selterex.library.base.model.Team
import com.selterex.library.base.repository.TeamRepo
import com.squareup.moshi.JsonClass

/** The live state of a football game; the status words come from the game's status. */
@JsonClass(generateAdapter = true)
class FootballLive(
    val quarter: Int? = null,
    /** e.g. "8:42" */
    val clock: String? = null,
    val possessionId: Int? = null,
    val down: Int? = null,
    val distance: Int? = null,
    /** e.g. "KC 35" */
    val yardLine: String? = null,
    val ticker: String? = null,
    val statusLine1: String? = null,
    val timeOuts: HomeAway<String?>? = null,
    val fieldInfo: FootballFieldInfo? = null
) {
    /** The holding game's status, handed over when the game is built. */
    @Transient
    internal var status: String = Game.IN_PROGRESS

    val isHalftime: Boolean
        get() = status == Game.HALFTIME

    /**
     * Kotlin would name this getter isPregameOrWarmup() on the JVM, which would clash with the
     * function of that name below. The JvmName gives the getter a different name. No quarter yet
     * also counts as pregame.
     */
    @get:JvmName("getIsPregameOrWarmup")
    val isPregameOrWarmup: Boolean
        get() = status == Game.PREGAME || quarter == null

    fun isPregameOrWarmup(): Boolean = isPregameOrWarmup

    /**
     * Both checks need a possession id, so with none, neither side has the ball.
     */
    fun isHomePossession(game: Game) = possessionId != null && possessionId == game.homeId

    fun isAwayPossession(game: Game) = possessionId != null && possessionId == game.awayId

    /** e.g. "3rd & 7 at KC 35", "1st & Goal at DEN 4". */
    val downAndDistance: String?
        get() {
            // Downs outside 1..4 give null. "Goal" replaces a missing distance, and the yard line
            // is added only when present. For example, down 3, distance 7 and "KC 35" give "3rd &
            // 7 at KC 35".
            val d = down?.takeIf { it in 1..4 } ?: return null
            val togo = if (fieldInfo?.isAndGoal == true) "Goal" else distance?.toString() ?: return null
            return "${League.ordinal(d)} & $togo" + (yardLine?.let { " at $it" } ?: "")
        }

    /**
     * "2nd 8:42" in the highlight colour ("Halftime", "Pregame", "OT 3:10"); [detailed] adds the
     * down and distance on a second line.
     */
    fun liveStatus(@ColorInt highlightColor: Int, detailed: Boolean): CharSequence {
        val text = SpannableStringBuilder(when {
            isHalftime -> "Halftime"
            isPregameOrWarmup -> "Pregame"
            else -> listOfNotNull(quarter?.let { if (it <= 4) League.ordinal(it) else "OT" }, clock).joinToString(" ")
        })
        // The span is set before the append and is exclusive at its end, so the situation line
        // keeps the default colour.
        text.setSpan(ForegroundColorSpan(highlightColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val situation = downAndDistance
        if (detailed && situation != null && !isHalftime && !isPregameOrWarmup) {
            text.append("\n").append(situation)
        }
        return text
    }
}

@JsonClass(generateAdapter = true)
class FootballFieldInfo(
    val hideField: Boolean = false,
    val possessionId: Int? = null,
    val isTouchdown: Boolean = false,
    val yardsFromGoalStart: Int? = null,
    val yardsFromGoalEnd: Int? = null,
    val yardsToGo: Int? = null,
    val isAndGoal: Boolean = false
) {
    /**
     * This uses the field info's own possession id, not FootballLive.possessionId.
     */
    val possessionTeam: Team?
        get() = TeamRepo.getTeam(possessionId)
}

@JsonClass(generateAdapter = true)
class Drive(
    val teamId: Int,
    /** "Touchdown", "Punt", "Field Goal"... */
    val result: String? = null,
    /** e.g. "8 plays, 75 yards, 4:12" */
    val description: String? = null,
    val quarter: Int? = null,
    val time: String? = null,
    val plays: List<FootballPlay> = emptyList()
) {
    val team: Team?
        get() = TeamRepo.getTeam(teamId)
}

@JsonClass(generateAdapter = true)
class FootballPlay(
    val quarter: Int? = null,
    val time: String? = null,
    /** e.g. "1st & 10" */
    val downAndDistance: String? = null,
    val yardLine: String? = null,
    val description: String? = null,
    val scoringPlay: Boolean? = null,
    val teamId: Int? = null,
    val homeScore: Int? = null,
    val awayScore: Int? = null
) : PlayItem
