/*
 * Robolectric tests of the library's game model and the repositories and view models that read
 * stored games. They cover status flags and status text, start days in the saved time zone, team
 * records and bye weeks, and mapping dates to football weeks. setUp initialises BaseLibrary with
 * the application and calls Season.load before each test. The games 101 to 103 and teams 1 to 3
 * used below are read back from that data.
 */
package com.selterex.library.base

import com.selterex.library.base.json.JsonParser
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.data.GameListViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.TeamRepo
import com.selterex.library.base.repository.TimeZoneRepo
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        BaseLibrary.init(context)
        Season.load()
    }

    /**
     * Builds a game from JSON with a fixed start of 01:00 UTC on 14 September and a 17–17 score,
     * so only status and live data vary between calls. The live argument is inserted as raw JSON,
     * so the default "null" produces a JSON null.
     */
    private fun game(status: String, live: String = "null") = JsonParser.fromJson<Game>(
        """{"id": 1, "leagueId": 3, "homeId": 1, "awayId": 2, "start": "2026-09-14T01:00:00Z", "status": "$status",
            "homeScore": 17, "awayScore": 17, "live": $live}""", Game::class.java)!!

    @Test
    fun flagsAndStatusTextFollowTheStatus() {
        val final = GameRepo.getGame(101)!!
        assertTrue(final.isComplete && final.isCompleteOrCancelled && !final.isLive && final.hasStarted)
        // Game 101 was won by team 1.
        assertEquals(1, final.winningTeamId)
        assertEquals("Final", final.statusDisplay(context, false).toString())

        val overtime = GameRepo.getGame(102)!!
        assertTrue(overtime.isFinalOvertime)
        assertEquals("Final/OT", overtime.statusDisplay(context, false).toString())
        // Passing true drops the overtime suffix, leaving plain "Final".
        assertEquals("Final", overtime.statusDisplay(context, true).toString())

        val postponed = game("postponed")
        assertTrue(postponed.isCancelledOrPostponed && !postponed.isComplete && !postponed.hasStarted)
        assertEquals("Postponed", postponed.statusDisplay(context, false).toString())

        val tied = game("final")
        // A final with equal scores (17–17) has no winner, so winningTeamId is null.
        assertNull(tied.winningTeamId)

        val halftime = game("halftime", """{"quarter": 2, "clock": "0:00"}""")
        assertTrue(halftime.isLive && halftime.footballLive!!.isHalftime && halftime.hasStarted)
        // Quarter 2 at 0:00 with status halftime reads as "Halftime".
        assertEquals("Halftime", halftime.footballLive!!.liveStatus(0, true).toString())

        val third = game("in_progress", """{"quarter": 3, "clock": "8:42", "down": 3, "distance": 7, "yardLine": "KC 35", "possessionId": 2}""")
        // Traced: quarter 3 gives "3rd", then the clock 8:42; down 3, distance 7 and yardLine KC
        // 35 give the second line "3rd & 7 at KC 35".
        assertEquals("3rd 8:42\n3rd & 7 at KC 35", third.footballLive!!.liveStatus(0, true).toString())
        // possessionId 2 matches the helper game's awayId 2, so the away team has the ball.
        assertTrue(third.footballLive!!.isAwayPossession(third) && third.live?.isPregameOrWarmup() == false)

        val pregame = game("pregame", "{}")
        // An empty live object still makes the game live, but a pregame game has not started.
        assertTrue(pregame.isLive && pregame.footballLive!!.isPregameOrWarmup && !pregame.hasStarted)
    }

    @Test
    fun startDayIsInTheUsersTimeZone() {
        val game = game("scheduled")
        TimeZoneRepo.instance.saveTimeZone("America/Chicago")
        // 01:00 UTC on 14 September is 20:00 on 13 September in Chicago (UTC-5 in September), so
        // the day moves back one.
        assertEquals(LocalDate(2026, 9, 13), game.startDay)
        assertEquals("8:00 PM", game.statusDisplay(context, false).toString())
        TimeZoneRepo.instance.saveTimeZone("Europe/Berlin")
        // In Berlin (UTC+2 in September) the same instant is 03:00 on 14 September, so the day
        // stays the same.
        assertEquals(LocalDate(2026, 9, 14), game.startDay)
        assertEquals("3:00 AM", game.statusDisplay(context, false).toString())
    }

    @Test
    fun recordsAndByesComeFromStoredGames() {
        val kc = TeamRepo.getTeam(1)!!
        assertEquals("2-0", kc.record)
        assertEquals("1-0", kc.getRecordForGame(GameRepo.getGame(101)!!, true))
        assertEquals("0-1", TeamRepo.getTeam(3)!!.getRecordForGame(GameRepo.getGame(103)!!, false))
        // Team 1 has its bye in week 3 and team 2 in week 2, and teamsOnBye("Week 1") lists only
        // team 3.
        assertEquals(3, kc.byeWeek)
        assertEquals(2, TeamRepo.getTeam(2)!!.byeWeek)
        assertEquals(listOf(3), TeamViewModel().teamsOnBye("Week 1"))

        TimeZoneRepo.instance.saveTimeZone("America/Chicago")
        val model = GameListViewModel()
        // Dates before the first game map to Week 1, and a date after the last game (1 December)
        // maps to Week 3.
        assertEquals("Week 1", model.footballWeekForDate(LocalDate(2026, 9, 1)))
        assertEquals("Week 1", model.footballWeekForDate(LocalDate(2026, 9, 13)))
        assertEquals("Week 2", model.footballWeekForDate(LocalDate(2026, 9, 15)))
        assertEquals("Week 3", model.footballWeekForDate(LocalDate(2026, 12, 1)))
        // With true the next week is taken but stops at the last, so Week 2 and Week 3 both give
        // Week 3. With false the week before is taken, so Week 2 gives Week 1.
        assertEquals("Week 3", model.footballWeek(true, "Week 2"))
        assertEquals("Week 3", model.footballWeek(true, "Week 3"))
        assertEquals("Week 1", model.footballWeek(false, "Week 2"))
        // Starting from 14 September, the next day that has games is 20 September.
        assertEquals(LocalDate(2026, 9, 20), model.currentOrNextDayWithGames(LocalDate(2026, 9, 14)))
        assertFalse(model.gamesForWeek("Week 2").isEmpty())
    }
}
