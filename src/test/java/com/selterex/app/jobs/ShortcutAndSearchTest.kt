/*
 * Checks that shortcut actions, passed to the app through the splash, select the matching drawer
 * screen, and that search intents filter the team lists. Each launched controller goes into
 * controllers and is paused, stopped and destroyed in tearDown. The drawer's checked item and the
 * action bar title are the two signs of which screen shows. A shortcut arrives either at launch or
 * through newIntent on the main screen that is already open.
 */
package com.selterex.app.jobs

import android.app.SearchManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.rows
import com.selterex.app.TestSupport.texts
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.TeamListActivity
import com.selterex.app.ui.views.GameView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShortcutAndSearchTest {
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        TestSupport.finish()
    }

    private fun search(query: String) = Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
    /**
     * The first text of each row is taken as the team's name.
     */
    private fun teamNames(list: RecyclerView) = rows(list).map { texts(it).first() }
    /**
     * Null when no drawer item is checked.
     */
    private val MainActivity.checkedItem get() = findViewById<NavigationView>(R.id.navigationView).checkedItem?.itemId

    @Test
    fun shortcutActionsThroughTheSplashShowTheirScreens() {
        TestSupport.pinClock()
        // The lambda sets the action on the launch intent.
        val main = TestSupport.launchApp { action = "com.sports.schedules.action.NEWS" }.also { controllers += it }
        val m = main.get()
        TestSupport.waitFor { m.supportActionBar?.title == "News" }
        assertEquals(R.id.drawer_news, m.checkedItem)
        // a screen picked after it stays when the app comes back
        TestSupport.openDrawerItem(m, R.id.drawer_teams)
        // A full stop and restart of the main screen; the Teams screen chosen after the shortcut
        // must survive it.
        main.pause().stop().restart().resume()
        TestSupport.waitFor { true }
        assertEquals(R.id.drawer_teams, m.checkedItem)
        assertEquals("Teams", m.supportActionBar?.title)

        // while the main screen is open, a shortcut's splash hands its action to it (singleTop)
        for ((action, title, item) in listOf(Triple("STANDINGS", "Standings", R.id.drawer_standings), Triple("STATS", "Player Stats", R.id.drawer_stats))) {
            // runSplash returns the intent that the splash passes on, which is delivered to the
            // already open main screen.
            main.newIntent(TestSupport.runSplash { this.action = "com.sports.schedules.action.$action" })
            TestSupport.waitFor { m.supportActionBar?.title == title }
            assertEquals(item, m.checkedItem)
        }
        main.newIntent(TestSupport.runSplash { action = "com.sports.schedules.action.GAMES" })
        // The game list only counts as shown once a GameView row is laid out.
        TestSupport.waitFor { rows(m.findViewById(R.id.gameList)).any { it is GameView } }
        assertEquals("Week 14", m.findViewById<TextView>(R.id.toolbarNavText).text.toString())
        assertEquals(R.id.drawer_games, m.checkedItem)
    }

    @Test
    fun aSearchFiltersTheTeamListInTheMainScreenAndInTheTeamScreen() {
        TestSupport.pinClock()
        val main = TestSupport.launchApp().also { controllers += it }
        val m = main.get()
        // not on the team list: the search changes nothing
        main.newIntent(search("new"))
        TestSupport.waitFor { true }
        assertEquals(R.id.drawer_games, m.checkedItem)

        // The Teams item is selected through the menu directly, without opening the drawer.
        m.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawer_teams, 0)
        TestSupport.waitFor { m.supportActionBar?.title == "Teams" }
        val newTeams = listOf("New England Patriots", "New Orleans Saints", "New York Giants", "New York Jets")
        main.newIntent(search("new"))
        // No wait follows newIntent, so the filtered rows must be in place as soon as it returns.
        assertEquals(newTeams, teamNames(m.findViewById(R.id.list)))

        // The team screen is started with the search intent itself and keeps only the two "New
        // York" teams.
        val teams = Robolectric.buildActivity(TeamListActivity::class.java, search("new york")).setup().also { controllers += it }
        TestSupport.waitFor { true }
        assertEquals(newTeams.takeLast(2), teamNames(teams.get().findViewById(R.id.list)))
    }
}
