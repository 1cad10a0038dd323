/*
 * Robolectric tests for the game list's filter screen, with the fixed clock in week 14 and the
 * stored teams and games. openFilter taps the filter icon, stops the main screen and builds the
 * filter screen from the started intent; choose taps rows by their text and close brings the main
 * screen back. The resulting list, title and bye rows are then compared with counts taken from
 * GameRepo and TeamRepo. tearDown clears and saves the game filters, since they are kept in
 * Settings and would carry into the next test.
 */
package com.selterex.app.jobs

import android.app.SearchManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.rows
import com.selterex.app.TestSupport.texts
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.GameFilterActivity
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.views.ByeTeamsView
import com.selterex.app.ui.views.FilterItemView
import com.selterex.app.ui.views.GameView
import com.selterex.app.ui.views.TeamByeView
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.TeamRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GameFilterTest {
    /**
     * Set by start(), which every test calls first; tearDown needs it.
     */
    private lateinit var main: ActivityController<MainActivity>

    @After
    fun tearDown() {
        main.pause().stop().destroy()
        Settings.instance.gameFilters = emptyList()
        Settings.instance.save()
        TestSupport.finish()
    }

    private val m get() = main.get()
    private val gameList get() = rows(m.findViewById<RecyclerView>(R.id.gameList))
    private val title get() = m.findViewById<TextView>(R.id.toolbarNavText).text.toString()
    /**
     * The filter screen's row list, by its id as it stands.
     */
    private fun filterRows(filter: ActivityController<GameFilterActivity>) = rows(filter.get().findViewById(R.id.k1))

    private fun start() {
        TestSupport.pinClock()
        main = TestSupport.launchApp()
        TestSupport.waitFor { gameList.any { it is GameView } }
    }

    /** Taps the game list's filter icon; the filter screen covers the list. */
    private fun openFilter(): ActivityController<GameFilterActivity> {
        m.findViewById<View>(R.id.toolbarFilterIcon).performClick()
        val intent = TestSupport.awaitStarted(GameFilterActivity::class.java)
        main.pause().stop()
        return Robolectric.buildActivity(GameFilterActivity::class.java, intent).setup()
    }

    /** Taps the rows with these labels, then goes back to the game list. */
    private fun choose(filter: ActivityController<GameFilterActivity>, vararg labels: String) {
        // Only filter item rows, so header rows are never tapped.
        val rows = filterRows(filter).filterIsInstance<FilterItemView>()
        // single() fails if no row or more than one row has exactly this label.
        labels.forEach { label -> rows.single { texts(it) == listOf(label) }.performClick() }
        close(filter)
    }

    private fun close(filter: ActivityController<GameFilterActivity>) {
        // A tapped row may already have finished the screen, so back is pressed only if it has
        // not.
        if (!filter.get().isFinishing) filter.get().onBackPressed()
        filter.pause().stop().destroy()
        // The main screen had been stopped, so it is restarted before resuming.
        main.restart().resume()
        TestSupport.waitFor { true }
    }

    private fun playing(rows: List<View>, teams: List<String>) =
        rows.filterIsInstance<GameView>().all { row -> texts(row).any { t -> teams.any { t.startsWith("$it ") } } }

    @Test
    fun choosingAConferenceAndADivisionShowsOnlyTheirGamesAndByes() {
        start()
        choose(openFilter(), "American Football Conference", "NFC West")

        val rows = gameList
        // The title shows the week over the chosen groups in short form.
        assertEquals("Week 14\nAFC, NFC West", title)
        // The teams the two choices cover, matched by conference id or division id.
        val teams = TeamRepo.getTeams().filter { it.conferenceId == 1 || it.divisionId == 8 }.map { it.name }
        assertTrue(playing(rows, teams))
        // The list shows every week 14 game in which at least one covered team plays, and no
        // other.
        assertEquals(GameRepo.gamesForWeek("Week 14").count { g -> listOf(g.homeTeam!!, g.awayTeam!!).any { it.name in teams } },
            rows.count { it is GameView })
        // Of the covered teams only the Seahawks are on a bye this week.
        assertEquals(listOf("Seahawks"), rows.filterIsInstance<ByeTeamsView>().map { texts(it)[1] })
    }

    @Test
    fun oneTeamFoundBySearchShowsThatTeamsSchedule() {
        start()
        val filter = openFilter()
        // A search intent delivered to the running screen narrows its rows to the one matching
        // team.
        filter.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "chiefs"))
        assertEquals(listOf(listOf("Chiefs")), filterRows(filter).filterIsInstance<FilterItemView>().map { texts(it) })
        choose(filter, "Chiefs")

        val rows = gameList
        assertEquals("Chiefs", title)
        // The next-week arrow is hidden once a single team's schedule is shown.
        assertEquals(View.GONE, m.findViewById<View>(R.id.toolbarNavNext).visibility)
        // One team shows its whole season rather than one week.
        assertEquals(GameRepo.gamesForTeam(14).size, rows.count { it is GameView })
        assertTrue(playing(rows, listOf("Chiefs")))
        // the bye marker sits just before the Week 14 game
        val bye = rows.indexOfFirst { it is TeamByeView }
        // gameRow finds game 1203's row; it must directly follow the bye marker.
        assertEquals(TestSupport.gameRow(rows, 1203), rows[bye + 1])
    }

    @Test
    fun teamsWithoutAGameThisWeekShowOnlyTheirByeAndClearBringsBackEveryGame() {
        start()
        choose(openFilter(), "Falcons", "Seahawks")

        assertEquals("Week 14\nFalcons, Seahawks", title)
        // Both teams are on a bye in week 14, so only the bye row is left.
        assertEquals(0, gameList.count { it is GameView })
        assertEquals(listOf("Falcons, Seahawks"), gameList.filterIsInstance<ByeTeamsView>().map { texts(it)[1] })

        val filter = openFilter()
        // The clear menu item removes all filters.
        shadowOf(filter.get()).clickMenuItem(R.id.menu_clear)
        close(filter)
        assertEquals("Week 14", title)
        // With the filters cleared, every game of the week shows again.
        assertEquals(GameRepo.gamesForWeek("Week 14").size, gameList.count { it is GameView })
    }
}
