/*
 * Robolectric tests of the stats screen opened from the drawer. They cover the player-stat tabs,
 * the toolbar switch to team stats, the detail list that a tapped leader opens, and the empty text
 * shown when no server is running. openStats launches the main screen and opens the drawer item,
 * and openLeader pauses that screen and builds the detail activity from the intent the tap
 * started. The pinned clock is set before each test.
 */
package com.selterex.app.jobs

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.shownTexts
import com.selterex.app.TestSupport.views
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.StatDetailActivity
import com.selterex.app.ui.stats.SingleStatHeaderRow
import com.selterex.library.base.repository.StatsRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    /**
     * Controllers in the order they were created: index 0 is always the main screen from
     * openStats, and later entries are detail screens. tearDown closes all of them before the
     * server is stopped.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() = TestSupport.pinClock()

    @After
    fun tearDown() {
        TestSupport.close(opened)
        TestSupport.stopServer()
        TestSupport.finish()
    }

    private fun openStats(): MainActivity {
        val main = TestSupport.launchApp().also { opened += it }.get()
        TestSupport.openDrawerItem(main, R.id.drawer_stats)
        return main
    }

    /**
     * Waits until the layout holds exactly count tabs, which also waits out the switch from three
     * player tabs to two team tabs. It then returns their titles in tab order.
     */
    private fun tabs(main: MainActivity, count: Int): List<String> {
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        TestSupport.waitFor { tabs.tabCount == count }
        return (0 until count).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /** Taps the leader in the column [column] and returns the detail screen's rows (and the leader's texts). */
    private fun openLeader(main: MainActivity, column: String): Pair<List<String>, RecyclerView> {
        // Finds the header row whose shown texts include the column name. The leader is taken as
        // the very next child of the same RecyclerView.
        TestSupport.waitFor { views<SingleStatHeaderRow>(main.window.decorView).any { column in shownTexts(it) } }
        val header = views<SingleStatHeaderRow>(main.window.decorView).first { column in shownTexts(it) }
        val table = header.parent as RecyclerView
        val leader = table.getChildAt(table.indexOfChild(header) + 1)
        // The main screen is paused before the tap, as it would be when another activity comes to
        // the front.
        opened[0].pause()
        leader.performClick()
        // The tap only starts an intent, so the detail activity is built by hand from that intent.
        // It is recorded in opened, so tearDown closes it.
        val detail = Robolectric.buildActivity(StatDetailActivity::class.java, TestSupport.awaitStarted(StatDetailActivity::class.java))
        opened += detail
        val list = detail.setup().get().findViewById<RecyclerView>(R.id.singleStatTable)
        // More than one child means the header row and at least one stat row are laid out.
        TestSupport.waitFor { list.childCount > 1 }
        return shownTexts(leader) to list
    }

    @Test
    fun statLeadersShowTheCategoriesAndAStatOpensItsFullList() {
        TestSupport.startServer()
        val main = openStats()
        assertEquals(listOf("Passing", "Rushing", "Receiving"), tabs(main, 3))
        assertEquals("Player Stats", main.supportActionBar!!.title)

        val (leader, list) = openLeader(main, "Completions")
        assertEquals("Passing", (opened[1].get() as StatDetailActivity).supportActionBar!!.title)
        assertEquals(listOf("Passing", "CMP"), shownTexts(list.getChildAt(0)))
        // The first data row must match the leader row from its second text on, with "1."
        // replacing the first text.
        assertEquals(listOf("1.") + leader.drop(1), shownTexts(list.getChildAt(1)))
        // Every passer, under the header.
        assertEquals(StatsRepo.stats!!.players.first { it.category == "Passing" }.rows.size + 1, list.adapter!!.itemCount)
    }

    @Test
    fun theToolbarSwitchesToTeamStatsWhoseStatOpensTheTeamsList() {
        TestSupport.startServer()
        val main = openStats()
        tabs(main, 3)
        // Clicking the toolbar switches from player to team stats. tabs(main, 2) then waits for
        // the two team tabs.
        main.findViewById<View>(R.id.toolbar).performClick()

        assertEquals(listOf("Offense", "Defense"), tabs(main, 2))
        assertEquals("Team Stats", main.supportActionBar!!.title)
        val (leader, list) = openLeader(main, "Points")
        assertEquals(listOf("Offense", "PTS"), shownTexts(list.getChildAt(0)))
        assertEquals(listOf("1.") + leader.drop(1), shownTexts(list.getChildAt(1)))
        // 33 items: one header row plus one row per team, since this data holds 32 teams.
        assertEquals(33, list.adapter!!.itemCount)
    }

    @Test
    fun withTheServerDownStatsShowTheEmptyText() {
        // The server is never started in this test, so the stats request has nothing to reach.
        val main = openStats()
        // The empty view is looked up in TestSupport.screen(main) and read only once it is shown.
        val empty = TestSupport.screen(main).findViewById<TextView>(R.id.emptyView)
        TestSupport.waitFor { empty.isShown }
        assertEquals("Stats are not available right now.", empty.text.toString())
    }
}
