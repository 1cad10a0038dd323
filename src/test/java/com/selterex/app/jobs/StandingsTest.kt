/*
 * Checks the standings screen opened from the drawer. It checks the three tab titles, a division
 * header's columns and the Chiefs' row, and that clicking the row starts TeamActivity with the
 * team's id. It also checks what shows without the server: first the empty text, then, after one
 * successful fetch, the kept tables. openStandings launches the app, records the controller in
 * opened for tearDown and opens the drawer item. The clock is pinned before each test.
 */
package com.selterex.app.jobs

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.shownTexts
import com.selterex.app.TestSupport.views
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.TeamActivity
import com.selterex.app.ui.standings.StandingsHeaderRowView
import com.selterex.app.ui.standings.StandingsRowView
import com.selterex.app.ui.views.SportsTabLayout
import com.selterex.library.base.model.data.StandingsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper.getMainLooper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StandingsTest {
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() = TestSupport.pinClock()

    @After
    fun tearDown() {
        TestSupport.close(opened)
        TestSupport.stopServer()
        TestSupport.finish()
    }

    private fun openStandings(): MainActivity {
        val main = TestSupport.launchApp().also { opened += it }.get()
        TestSupport.openDrawerItem(main, R.id.drawer_standings)
        return main
    }

    /**
     * Null while no standings row showing "Chiefs" is present.
     */
    private fun chiefsRow(main: MainActivity) = views<StandingsRowView>(main.window.decorView).firstOrNull { "Chiefs" in shownTexts(it) }

    @Test
    fun standingsShowTheTablesAndATeamRowOpensItsTeam() {
        TestSupport.startServer()
        val main = openStandings()
        val tabs = main.findViewById<SportsTabLayout>(R.id.tabLayout)
        // Tabs and rows arrive asynchronously, so the test waits for both three tabs and the
        // Chiefs' row.
        TestSupport.waitFor { tabs.tabCount == 3 && chiefsRow(main) != null }

        assertEquals(listOf("Divisions", "Conferences", "League"), (0 until 3).map { tabs.getTabAt(it)!!.text.toString() })
        val header = views<StandingsHeaderRowView>(main.window.decorView).first { "AFC East" in shownTexts(it) }
        // Blank texts in the header are dropped before comparing.
        assertEquals(listOf("AFC East", "W", "L", "T", "PCT", "PF", "PA"), shownTexts(header).filter { it.isNotBlank() })
        val chiefs = chiefsRow(main)!!
        // The row's first shown text is skipped, then name, wins, losses, ties and percentage: 9
        // wins in 12 games give .750.
        assertEquals(listOf("Chiefs", "9", "3", "0", ".750"), shownTexts(chiefs).drop(1).take(5))

        opened[0].pause()
        chiefs.performClick()
        // The started intent carries the Chiefs' team id 14 as "tid".
        assertEquals(14, TestSupport.awaitStarted(TeamActivity::class.java).getIntExtra("tid", 0))
    }

    @Test
    fun withTheServerDownStandingsShowTheKeptTablesOrElseTheEmptyText() {
        var main = openStandings()
        // The empty view is found in the screen's own root.
        val empty = TestSupport.screen(main).findViewById<TextView>(R.id.emptyView)
        TestSupport.waitFor { empty.isShown }
        assertEquals("Standings are not available right now.", empty.text.toString())

        // Back on the screen with the server up, the tables come (and are kept).
        TestSupport.startServer()
        // Pausing and resuming the main screen counts as a new visit with the server now up.
        opened[0].pause().resume()
        // The model is taken from the activity's ViewModelProvider, so the test reads the instance
        // kept for this activity.
        var model = ViewModelProvider(main)[StandingsViewModel::class.java]
        TestSupport.waitFor { model.standingsObservable.value?.isSuccess == true }
        // They show 2 s after they come.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        TestSupport.waitFor { chiefsRow(main) != null }
        assertFalse(empty.isShown)
        // The server is stopped so the next visit's fetch fails.
        TestSupport.stopServer()

        // The next visit, with the server down, shows the kept tables.
        opened[0].pause()
        // A second app launch opens standings again; its controller is also added to opened and
        // closed in tearDown.
        main = openStandings()
        model = ViewModelProvider(main)[StandingsViewModel::class.java]
        // The fetch fails, yet the Chiefs' row shows and the empty view stays hidden, because the
        // earlier tables were kept.
        TestSupport.waitFor { model.standingsObservable.value?.isFailure == true }
        TestSupport.waitFor { chiefsRow(main) != null }
        assertFalse(TestSupport.screen(main).findViewById<TextView>(R.id.emptyView).isShown)
    }
}
