package com.selterex.library.base.model.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selterex.library.base.api.SeasonApi
import com.selterex.library.base.model.Game
import com.selterex.library.base.repository.AppRepo
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.TimeZoneRepo
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate

/** The schedule: stored games by week, day or team, and the live refresh. */
class GameListViewModel : ViewModel() {

    private val gamesLive = MutableLiveData<Result<List<Game>>>()

    /** The games of each live refresh. */
    val games: LiveData<Result<List<Game>>>
        get() = gamesLive

    fun game(id: Int): Game? = GameRepo.getGame(id)

    fun gamesForWeek(week: String): List<Game> = GameRepo.gamesForWeek(week)

    /** The team's games in the order they are played (preseason, season, playoffs). */
    fun gamesForTeam(teamId: Int): List<Game> = GameRepo.gamesForTeam(teamId)

    /** The day of the first game on or after [date], in the user's time zone. */
    fun currentOrNextDayWithGames(date: LocalDate): LocalDate? =
        GameRepo.firstGameFrom(date.toDateTimeAtStartOfDay(TimeZoneRepo.instance.zone).millis)?.startDay

    /**
     * The week being played on [date]: the first week whose last game is on or after it (so the
     * coming week between two weeks), else the last week; "" with no games.
     */
    fun footballWeekForDate(date: LocalDate): String {
        val weeks = GameRepo.weeks()
        val zone = TimeZoneRepo.instance.zone
        // A date after the last week's last game falls back to the last week.
        return (weeks.firstOrNull { !LocalDate(it.last, zone).isBefore(date) } ?: weeks.lastOrNull())?.title ?: ""
    }

    /** The week after (or before) [current]; the same week at either end of the season. */
    fun footballWeek(forward: Boolean, current: String): String {
        val titles = GameRepo.weeks().map { it.title }
        val index = titles.indexOf(current)
        // An unknown title jumps to the first week, or keeps current when no weeks are stored.
        if (index < 0) return titles.firstOrNull() ?: current
        // Clamped, so stepping past either end stays on that end's week.
        return titles[(if (forward) index + 1 else index - 1).coerceIn(0, titles.lastIndex)]
    }

    /**
     * Fetches the games live now or changed since the last refresh (before the first one: since the
     * earliest stored game that has started and isn't finished), saves them and posts them.
     */
    fun refreshLiveGames(version: Int) = request(gamesLive, {
        // Taken before the request, so a change made while the request runs is still asked for
        // next time.
        val now = DateTimeUtils.currentTimeMillis()
        // A stored time of 0 or less means no refresh yet. The start of the earliest game that has
        // begun and isn't finished is used instead, and null is sent when there is no such game.
        val since = AppRepo.getLastGamedayStatusCode().takeIf { it > 0 }
            ?: GameRepo.getGames().firstOrNull { it.start.millis <= now && !it.isCompleteOrCancelled }?.start?.millis
        // The since time is sent as Joda's ISO-8601 string in the default zone.
        val live = SeasonApi.service.getLiveGames(version, since?.let { DateTime(it).toString() })
        GameRepo.updateGames(live)
        // Stored only after the games are saved. A failed request throws before this, so the next
        // refresh asks again from the old time.
        AppRepo.setLastGamedayStatus(now)
        live
    })
}
