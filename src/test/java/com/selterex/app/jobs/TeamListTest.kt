/*
 * Robolectric tests of the team list. They cover the drawer's teams screen and its search, a
 * favourite star kept after the list is rebuilt, a single list fragment after the screen is
 * recreated, and the path from the game list's banner, through a search intent, to a team's
 * screen. No test starts the server, so every list is checked against the 32 stored teams.
 * Controllers created here are collected in opened and closed in tearDown.
 */
package com.selterex.app.jobs

import android.app.SearchManager
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.views
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.TeamActivity
import com.selterex.app.ui.activities.TeamListActivity
import com.selterex.app.ui.global.TeamNotificationBannerView
import com.selterex.app.ui.team.TeamListFragment
import com.selterex.app.ui.views.TeamFavoriteView
import com.selterex.library.base.repository.TeamRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TeamListTest {
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() = TestSupport.pinClock()

    @After
    fun tearDown() {
        TestSupport.close(opened)
        TestSupport.finish()
    }

    private fun openTeams(): MainActivity {
        val main = TestSupport.launchApp().also { opened += it }.get()
        TestSupport.openDrawerItem(main, R.id.drawer_teams)
        return main
    }

    /** The team names the list shows, once it is laid out. */
    private fun shown(list: RecyclerView): List<String> {
        // Waits until no layout is pending and no adapter updates are queued, so the names read
        // back reflect the latest query and not the one before it.
        TestSupport.waitFor { !list.isLayoutRequested && !list.hasPendingAdapterUpdates() }
        // Reads the name text of each TeamFavoriteView found under the list, in the order views
        // returns them.
        return views<TeamFavoriteView>(list).map { it.findViewById<TextView>(R.id.textView).text.toString() }
    }

    @Test
    fun teamsScreenListsAllTeamsAndSearchNarrowsThem() {
        val main = openTeams()
        val list = main.findViewById<RecyclerView>(R.id.list)
        // 32 is the full league. The test waits for it before searching, so filtering starts from
        // every team.
        TestSupport.waitFor { list.adapter?.itemCount == 32 }
        assertEquals("Arizona Cardinals", shown(list).first())

        val search = main.findViewById<SearchView>(R.id.j2)
        // Passing false sets the query text without submitting it, so the list must narrow on the
        // text change alone.
        search.setQuery("new", false)
        assertEquals(listOf("New England Patriots", "New Orleans Saints", "New York Giants", "New York Jets"), shown(list))
        // Short names match too.
        search.setQuery("NYG", false)
        assertEquals(listOf("New York Giants"), shown(list))
        // Clearing the query must restore the unfiltered list: Arizona first again and all 32
        // items in the adapter.
        search.setQuery("", false)
        assertEquals("Arizona Cardinals", shown(list).first())
        assertEquals(32, list.adapter!!.itemCount)
    }

    @Test
    fun favouriteToggleInARowIsKept() {
        val main = openTeams()
        val list = main.findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { list.adapter?.itemCount == 32 }
        // Tapping the star in the Buffalo Bills row is expected to store team id 1 as a favourite
        // in TeamRepo.
        TestSupport.row(list, "Buffalo Bills").findViewById<ImageView>(R.id.favoriteView).performClick()
        assertTrue(TeamRepo.isFavorite(1))

        // The list opened again shows it.
        TestSupport.openDrawerItem(main, R.id.drawer_news)
        TestSupport.openDrawerItem(main, R.id.drawer_teams)
        val again = main.findViewById<RecyclerView>(R.id.list)
        // The check again !== list makes sure the drawer built a new list, instead of the test
        // reading the old one.
        TestSupport.waitFor { again !== list && again.adapter?.itemCount == 32 }
        val star = TestSupport.row(again, "Buffalo Bills").findViewById<ImageView>(R.id.favoriteView).drawable
        // The star is compared by the resource id its drawable was created from, since the
        // drawable objects themselves differ.
        assertEquals(R.drawable.favorite_selected, shadowOf(star).createdFromResId)
    }

    @Test
    fun theTeamScreenTurnedKeepsOneList() {
        val teams = Robolectric.buildActivity(TeamListActivity::class.java).setup().also { opened += it }
        // recreate tears the activity down and rebuilds it with saved state. The counts below
        // would reach 2 if a restored fragment and a newly added one both existed.
        teams.recreate()
        TestSupport.waitFor { true }
        assertEquals(1, teams.get().supportFragmentManager.fragments.count { it is TeamListFragment })
        assertEquals(1, views<RecyclerView>(teams.get().window.decorView).count { it.id == R.id.list })
    }

    @Test
    fun gameListBannerOpensTheTeamListWhereASearchNarrowsItAndARowOpensTheTeam() {
        val main = TestSupport.launchApp().also { opened += it }
        // Waits for a banner anywhere in the window, then clicks the action text of the first one.
        TestSupport.waitFor { views<TeamNotificationBannerView>(main.get().window.decorView).isNotEmpty() }
        views<TeamNotificationBannerView>(main.get().window.decorView)[0].findViewById<TextView>(R.id.bannerActionView).performClick()
        // The main screen is paused as the banner's tap hands over to the team list.
        main.pause()
        val teams = Robolectric.buildActivity(TeamListActivity::class.java, TestSupport.awaitStarted(TeamListActivity::class.java))
        opened += teams
        val list = teams.setup().get().findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { list.adapter?.itemCount == 32 }

        // The system's search hands the query over in a new intent.
        teams.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bills"))
        // The query "bills" from the search intent must narrow the list to exactly one team.
        assertEquals(listOf("Buffalo Bills"), shown(list))

        // With one row left, index 0 is the Bills. Its click must start TeamActivity with tid 1,
        // the same id the favourite test stores for Buffalo.
        views<TeamFavoriteView>(list)[0].performClick()
        assertEquals(1, TestSupport.awaitStarted(TeamActivity::class.java).getIntExtra("tid", 0))
    }
}
