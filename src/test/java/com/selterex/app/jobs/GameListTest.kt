/*
 * Robolectric tests for the main game list: the week title, the game and bye rows, the week arrows
 * and the live section. open() launches the app and waits until a GameView row is bound, and the
 * tests then read the rows through TestSupport. The week shown follows the clock pinned first; in
 * one test, scores checked against the test server's game data. tearDown stops the server whether
 * or not the test started it.
 */
package com.selterex.app.jobs

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.gameRow
import com.selterex.app.TestSupport.rows
import com.selterex.app.TestSupport.texts
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.views.ByeTeamsView
import com.selterex.app.ui.views.GameSectionView
import com.selterex.app.ui.views.GameView
import com.selterex.library.base.repository.GameRepo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GameListTest {
    /**
     * Null until open() runs, so tearDown can skip a screen that never launched.
     */
    private var main: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        main?.pause()?.stop()?.destroy()
        TestSupport.stopServer()
        TestSupport.finish()
    }

    private fun open(): MainActivity {
        main = TestSupport.launchApp()
        // Waits until at least one bound child of the list is a game row.
        return main!!.get().also { m -> TestSupport.waitFor { (0 until m.list.childCount).any { m.list.getChildAt(it) is GameView } } }
    }

    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.gameList)
    private val MainActivity.weekTitle get() = findViewById<TextView>(R.id.toolbarNavText).text.toString()
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * The second text of the single bye row, or null if there are none or more than one.
     */
    private fun byeRow(rows: List<View>) = rows.filterIsInstance<ByeTeamsView>().map { texts(it)[1] }.singleOrNull()

    @Test
    fun theListShowsTheWeeksGamesAndByesAndTheArrowsChangeTheWeek() {
        TestSupport.pinClock()
        val m = open()
        var rows = rows(m.list)
        assertEquals("Week 14", m.weekTitle)
        // Every game of the week has its own row.
        assertEquals(GameRepo.gamesForWeek("Week 14").size, rows.count { it is GameView })
        assertNotNull(gameRow(rows, 1203))
        assertEquals("Falcons, Seahawks", byeRow(rows))

        m.tap(R.id.toolbarNavPrevious)
        rows = rows(m.list)
        assertEquals("Week 13", m.weekTitle)
        assertNull(gameRow(rows, 1203))
        // The previous arrow moves to week 13, where 1203 is not played and four teams are on a
        // bye.
        assertEquals("Dolphins, Texans, Chiefs, Cardinals", byeRow(rows))

        m.tap(R.id.toolbarNavNext)
        // Two steps forward from week 13 reach week 15.
        m.tap(R.id.toolbarNavNext)
        assertEquals("Week 15", m.weekTitle)
    }

    @Test
    fun aLiveGameShowsUnderLiveNowWithTheServersScoreAndATapOpensIt() {
        TestSupport.pinClock()
        TestSupport.startServer()
        val m = open()
        val server = JSONObject(TestSupport.serverGet("game/1203"))
        val game = GameRepo.getGame(1203)!!
        // the text after a team's name is its score
        fun score(row: View, name: String) = texts(row).let { it[it.indexOfFirst { t -> t.startsWith(name) } + 1] }
        // the refresh brings the live section to the top of the screen
        TestSupport.waitFor { (0 until m.list.childCount).any { texts(m.list.getChildAt(it)) == listOf("Live Now") } }
        // The rows after the "Live Now" header, up to the next section header.
        val live = rows(m.list).dropWhile { texts(it) != listOf("Live Now") }.drop(1).takeWhile { it !is GameSectionView }
        val row = gameRow(live, 1203)!!
        // Scores come from the server's copy of the game, not from the stored one.
        assertEquals(server.getInt("homeScore").toString(), score(row, game.homeTeam!!.name))
        assertEquals(server.getInt("awayScore").toString(), score(row, game.awayTeam!!.name))
        // the first refresh also catches up games that finished since the stored season (1 PM games)
        assertEquals("Final", texts(gameRow(rows(m.list), 1195)!!).last())

        row.performClick()
        // The tap starts the game screen with the game's id as "gid".
        assertEquals(1203, TestSupport.awaitStarted(GameActivity::class.java).getIntExtra("gid", 0))
    }

    @Test
    fun betweenWeeksTheComingWeekShowsAndTheArrowsStopAtTheSeasonsEnd() {
        TestSupport.pinClock("2026-12-16T12:00:00-05:00") // Wednesday, after Week 14's last game
        val m = open()
        // Between weeks the list shows the coming week, not the one just played.
        assertEquals("Week 15", m.weekTitle)
        // Four taps from week 15 would pass week 18; the title stays at week 18.
        repeat(4) { m.tap(R.id.toolbarNavNext) }
        assertEquals("Week 18", m.weekTitle)
    }
}
