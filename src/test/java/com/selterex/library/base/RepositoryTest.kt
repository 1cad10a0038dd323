/*
 * Exercises the league, team, game and alarm repositories against the fixed season in Season,
 * under Robolectric so Android storage and the main looper exist. Before each test, BaseLibrary is
 * initialized with the test application. Each test then loads the season through the repos' save
 * calls and reads it back through their queries. tearDown idles the main looper so that changes
 * the repos posted are delivered before the test ends.
 */
package com.selterex.library.base

import com.selterex.library.base.model.Alarm
import com.selterex.library.base.model.alarm
import com.selterex.library.base.model.hasAlarm
import com.selterex.library.base.model.data.TeamViewModel
import com.selterex.library.base.repository.AlarmRepo
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.LeagueRepo
import com.selterex.library.base.repository.TeamRepo
import android.os.Looper.getMainLooper
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    @Before
    fun setUp() {
        // Runs before every test, ahead of any repo call.
        BaseLibrary.init(RuntimeEnvironment.getApplication())
    }

    // The repos post their changes to the main looper; let them arrive before the test's looper is
    // dropped, or their LiveData (which outlives the test) keeps a post pending and never posts again.
    @After
    fun tearDown() {
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun seasonIsStoredAndReadBackAndClearedPerTable() {
        // Checks that the store starts empty, so this test depends on no league data surviving
        // from another test.
        assertFalse(LeagueRepo.hasLeagueData())
        Season.load()

        assertTrue(LeagueRepo.hasLeagueData() && LeagueRepo.isActive)
        // League 3 is the one in the JSON, and its postSeasonEnd reads back as the same date text
        // that was stored.
        assertEquals("2027-02-14", LeagueRepo.findLeague(3)!!.postSeasonEnd.toString())
        assertEquals("AFC West", LeagueRepo.divisionsFor(1).single().displayName)
        assertEquals(1, TeamRepo.getByChannel("kc")!!.id)
        assertEquals(listOf(1, 2, 3), TeamRepo.getTeamIds())

        val game = GameRepo.getGame(101)!!
        // Compared as instants, so the -05:00 offset in the JSON must survive storage whatever
        // zone the read-back DateTime carries.
        assertEquals(DateTime.parse("2026-09-13T12:00:00-05:00").millis, game.start.millis)
        assertEquals("KC -3.5", game.odds?.spreadOrMoneyline(3))
        assertEquals("Chiefs", game.homeTeamName)
        // Kansas City plays games 101 and 102 and has its bye in week 3, so game 103 is absent.
        assertEquals(listOf(101, 102), GameRepo.gamesForTeam(1).map { it.id })
        // Only game 103 carries the week label "Week 3".
        assertEquals(listOf(103), GameRepo.gamesForWeek("Week 3").map { it.id })

        // a live update keeps the stored game's boxscore and takes the new score
        GameRepo.saveGame(game.copy(boxscore = com.selterex.library.base.model.Boxscore(hasPlayerStats = true)))
        // The copy passed here still has the boxscore from before saveGame. availableBoxscore
        // staying true therefore shows that updateGames keeps the stored boxscore and takes only
        // the new score.
        GameRepo.updateGames(listOf(game.copy(homeScore = 34)))
        assertEquals(34, GameRepo.getGame(101)!!.homeScore)
        assertTrue(GameRepo.getGame(101)!!.availableBoxscore)

        // Clearing the games table leaves the teams table untouched, so all three teams remain.
        GameRepo.clear()
        assertNull(GameRepo.getGame(101))
        assertEquals(3, TeamRepo.getTeams().size)
    }

    @Test
    fun favoritesAndAlarmsPersist() {
        Season.load()
        val kc = TeamRepo.getTeam(1)!!
        kc.addAsFavorite()
        // Toggling team 2 twice brings it back to not favourite, which leaves only team 1 among
        // the favourite ids.
        TeamRepo.getTeam(2)!!.toggleFavorite()
        TeamRepo.getTeam(2)!!.toggleFavorite()
        assertTrue(TeamRepo.getTeam(1)!!.isFavorite)
        assertEquals(setOf(1), TeamViewModel().getFavoriteIds())

        // The lookup by "t1" below treats this alarm, built from the team's alarmId, as team 1's
        // alarm.
        val alarm = Alarm(kc.alarmId).apply { score = true; setGameStart(15) }
        AlarmRepo.saveAlarm(alarm, kc)
        assertEquals(15, kc.alarm?.gameStart)
        // The team alarm makes game 102, which Kansas City plays, report an alarm through its
        // team. Game 103 has no Kansas City side and reports none.
        assertTrue(kc.hasAlarm && GameRepo.getGame(102)!!.hasGameOrTeamAlarm)
        assertFalse(GameRepo.getGame(103)!!.hasGameOrTeamAlarm)

        // a game alarm made from the team's defaults
        val gameAlarm = Alarm("g102").apply { updateFrom(kc.alarm!!) }
        // updateFrom copies the team alarm's score alert and game-start setting into the game
        // alarm.
        assertTrue(gameAlarm.score && gameAlarm.hasGameStartNotification)

        // an alarm with every alert off is removed
        alarm.score = false
        alarm.gameStart = null
        // Saving with every alert off removes the stored alarm, so both the lookup by id and the
        // full listing come back empty.
        AlarmRepo.saveAlarm(alarm, kc)
        assertNull(AlarmRepo.getAlarm("t1"))
        assertTrue(AlarmRepo.getAlarms().isEmpty())
    }
}
