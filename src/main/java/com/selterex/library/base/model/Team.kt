package com.selterex.library.base.model

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.selterex.library.base.R
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.TeamRepo
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Team(
    val id: Int,
    val leagueId: Int,
    val conferenceId: Int,
    val divisionId: Int,
    val location: String,
    val name: String,
    val shortName: String,
    /** RRGGBB without "#". */
    val color: String,
    val channel: String? = null,
    val ticketUrl: String? = null,
    val temporary: Boolean = false
) : Alarmable {

    /**
     * Matches the "t<id>" key of Alarmable, e.g. "t12". Games use "g" instead.
     */
    override val alarmId: String
        get() = "t$id"

    val fullName: String
        get() = "$location $name"

    /** Location and nickname on two lines. */
    val fullNameBreak: String
        get() = "$location\n$name"

    val nickname: String
        get() = name

    /** The name shown under the location in headers, tables and the draft. */
    val nameModified: String
        get() = name

    /**
     * Keeps the first five characters. Shorter names stay whole.
     */
    val shortNameMax5: String
        get() = shortName.take(5)

    /** A placeholder for a team not known yet (e.g. a playoff slot): not clickable. */
    val isTemporary: Boolean
        get() = temporary

    /**
     * A malformed colour string gives gray instead of letting parseColor throw.
     */
    @get:ColorInt
    val colorInt: Int
        get() = runCatching { Color.parseColor("#$color") }.getOrDefault(Color.GRAY)

    val isFavorite: Boolean
        get() = TeamRepo.isFavorite(id)

    fun toggleFavorite() = TeamRepo.setFavorite(id, !isFavorite)

    fun addAsFavorite() = TeamRepo.setFavorite(id, true)

    /** The placeholder logo tinted with the team colour. */
    @Suppress("UNUSED_PARAMETER")
    fun logo(context: Context, large: Boolean = false): Drawable? =
        ContextCompat.getDrawable(context, R.drawable.logo_placeholder)?.mutate()?.apply { setTint(colorInt) }

    /**
     * Each call gets a fresh tinted drawable from logo() and sets square bounds of size by size on
     * it.
     */
    fun logoSized(context: Context, size: Int): Drawable? = logo(context)?.apply { setBounds(0, 0, size, size) }

    /** The regular-season week number of the team's bye, 0 when it has none. */
    val byeWeek: Int
        get() {
            // Only titles of the form "Week N" count, so preseason and playoff weeks are left out.
            val weeks = GameRepo.weeks().mapNotNull { weekNumber(it.title) }
            // With no numbered weeks stored there is no bye.
            if (weeks.isEmpty()) return 0
            val played = GameRepo.gamesForTeam(id).filter { it.isRegularSeason }.mapNotNull { weekNumber(it.week) }.toSet()
            // This is the first week number from the lowest to the highest with no regular-season
            // game. With weeks 1 to 18 and games in all but week 7, it gives 7. A team with a game
            // every week gets 0.
            return (weeks.minOrNull()!!..weeks.maxOrNull()!!).firstOrNull { it !in played } ?: 0
        }

    /** The regular-season record from the stored finals, e.g. "10-3" or "9-3-1". */
    val record: String
        get() = recordOf(GameRepo.gamesForTeam(id).filter { it.isRegularSeason })

    /** The record in the game's season part as of that game, the game itself included once final. */
    @Suppress("UNUSED_PARAMETER")
    fun getRecordForGame(game: Game, isHome: Boolean): String =
        recordOf(GameRepo.gamesForTeam(id).filter { it.seasonType == game.seasonType && !it.start.isAfter(game.start) })

    /**
     * Only completed games count. A final without a winner is a tie, and the third number appears
     * only when there is a tie: "10-3" but "9-3-1".
     */
    private fun recordOf(games: List<Game>): String {
        var won = 0
        var lost = 0
        var tied = 0
        for (game in games.filter { it.isComplete }) {
            when (game.winningTeamId) {
                null -> tied++
                id -> won++
                else -> lost++
            }
        }
        return if (tied > 0) "$won-$lost-$tied" else "$won-$lost"
    }

    companion object {
        /**
         * Only an exact "Week N" matches. "Week 8 " or "Wild Card" gives null.
         */
        private val weekPattern = Regex("^Week (\\d+)$")

        /** 8 for "Week 8"; null for other titles (preseason, playoffs). */
        internal fun weekNumber(week: String): Int? = weekPattern.find(week)?.groupValues?.get(1)?.toInt()
    }
}
