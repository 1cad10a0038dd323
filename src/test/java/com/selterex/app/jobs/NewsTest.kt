/*
 * Checks the news screen opened from the drawer. Its tab titles follow the favourite teams, and
 * its articles come from the data server. Tapping an article fires a view intent with the
 * article's link and shows a snackbar, and without a server or a connection an empty text appears.
 * openNews launches the app and records the controller in opened so tearDown can close it. It then
 * lets a test change favourites on the live main screen before the News drawer item is opened, and
 * returns the main activity. The clock is pinned before every test.
 */
package com.selterex.app.jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.shownTexts
import com.selterex.app.TestSupport.views
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.views.NewsItemView
import com.selterex.app.ui.views.SportsTabLayout
import com.selterex.library.base.repository.TeamRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * Controllers launched by a test, passed to TestSupport.close in tearDown; the offline test
     * also pauses and resumes opened[0] directly.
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

    private fun openNews(favourites: MainActivity.() -> Unit = {}): MainActivity {
        val main = TestSupport.launchApp().also { opened += it }.get()
        // Runs after the launch and before News opens, so the team tab is built from the changed
        // favourites.
        main.favourites()
        TestSupport.openDrawerItem(main, R.id.drawer_news)
        return main
    }

    /**
     * Tab titles in tab order, one string per tab.
     */
    private fun tabs(main: MainActivity) = main.findViewById<SportsTabLayout>(R.id.tabLayout).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun newsShowsTheTeamsAndTheLeaguesNewsAndAnArticleOpensInTheBrowser() {
        TestSupport.startServer()
        val main = openNews()
        val article = "Chiefs open the week focused on the run defense"
        // News arrives asynchronously, so the test waits for one known article before reading tabs
        // or other texts.
        TestSupport.waitFor { article in shownTexts(main.window.decorView) }

        assertEquals(listOf("Chiefs", "NFL"), tabs(main))
        val shown = shownTexts(main.window.decorView)
        assertTrue("Playoff picture: who clinches with a win this weekend" in shown)
        // An article about a team that is neither a favourite nor the app's own team must not
        // appear in either tab.
        assertFalse("Broncos weigh changes on the offensive line" in shown)

        // The view to click is the NewsItemView whose texts contain the article title.
        views<NewsItemView>(main.window.decorView).first { article in shownTexts(it) }.performClick()
        assertEquals("https://example.com/news/chiefs-run-defense", TestSupport.awaitIntent { it.action == Intent.ACTION_VIEW }.dataString)
        TestSupport.waitFor { TestSupport.snackbar(main) != null }
        assertEquals("You are now leaving the app for an outside news website", TestSupport.snackbar(main))
    }

    @Test
    fun teamNewsIsTheServersNewsOfTheFavouritesAndTheAppsOwnTeam() {
        TestSupport.startServer()
        // The Bills become a favourite and the Chiefs, the app's own team, no longer are.
        val main = openNews {
            TeamRepo.setFavorite(14, false)
            TeamRepo.setFavorite(1, true)
        }
        TestSupport.waitFor { "Bills extend their kicker through 2030" in shownTexts(main.window.decorView) }

        // Once the favourites differ from the app's own team alone, the first tab is titled
        // "Favorite Teams" instead of the team's name.
        assertEquals(listOf("Favorite Teams", "NFL"), tabs(main))
        val shown = shownTexts(main.window.decorView)
        // The Chiefs are no longer a favourite here, yet their article still shows because they
        // are the app's own team.
        assertTrue("Chiefs open the week focused on the run defense" in shown)
        assertFalse("Broncos weigh changes on the offensive line" in shown)
    }

    @Test
    fun withTheServerDownNewsShowsTheEmptyStateAndOfflineAHint() {
        // No server is started, so the fetch fails and the empty view appears with its plain
        // message.
        val main = openNews()
        val empty = TestSupport.screen(main).findViewById<TextView>(R.id.emptyView)
        TestSupport.waitFor { empty.isShown }
        assertEquals("No news available right now.", empty.text.toString())

        // Without a connection, back on the screen (it fetches again on each visit).
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        opened[0].pause().resume()
        TestSupport.waitFor { "Please check your internet connection" in empty.text }
        assertTrue(empty.isShown)
    }
}
