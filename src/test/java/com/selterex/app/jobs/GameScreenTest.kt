/*
 * Drives the game screen through Robolectric for a finished game, a live game, a scheduled game, a
 * game shown without the data server, and an unknown or missing id. Most tests go through
 * openGame, which pins the clock, starts the server unless told not to, launches the main screen
 * and waits on a caller-supplied condition. It then stops the main screen and shows GameActivity
 * with an intent that carries the id. Small view extensions turn the header, the current tab
 * title, fragment pages and list sizes into plain strings and numbers for the assertions. tearDown
 * runs TestSupport's closeAll, stopServer and finish after every test, including the offline one.
 */
package com.selterex.app.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.fragments.game.GamePlayerStatsFragment
import com.selterex.app.ui.fragments.game.GameStatsFragment
import com.selterex.app.ui.fragments.game.MatchupFragment
import com.selterex.app.ui.fragments.game.PlaysFragment
import com.selterex.app.ui.fragments.game.ScoresFragment
import com.selterex.app.ui.views.FootballFieldView
import com.selterex.library.base.repository.GameRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The game screen, opened with its "gid" extra as the game list opens it. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @After
    fun tearDown() {
        TestSupport.closeAll()
        TestSupport.stopServer()
        TestSupport.finish()
    }

    /**
     * When gid is null, no "gid" extra is put at all, which is how the missing-id case builds its
     * intent; a number is stored as an Int extra.
     */
    private fun intent(gid: Int?) =
        Intent(RuntimeEnvironment.getApplication(), GameActivity::class.java).apply { gid?.let { putExtra("gid", it) } }

    /** Starts the app (with the data server when [online]), waits until the game list [listed] the game, then opens it. */
    private fun openGame(gid: Int, online: Boolean = true, listed: () -> Boolean = { true }): GameActivity {
        // The clock is pinned before the server or any screen starts, so everything read later in
        // the test sees the same fixed time.
        TestSupport.pinClock()
        if (online) TestSupport.startServer()
        val main = TestSupport.launchApp()
        // listed defaults to a condition that already holds; the live test passes one that waits
        // until the repository marks game 1203 live.
        TestSupport.waitFor(done = listed)
        // The main screen is paused and stopped before the game screen is shown, so the game
        // screen is the one in front.
        main.pause().stop()
        return TestSupport.show(GameActivity::class.java, intent(gid)).get()
    }

    private fun Activity.texts(vararg ids: Int) = window.decorView.texts(*ids)

    /**
     * Returns one string per id, in the order given, so assertions compare ordered lists; an id
     * that is not found makes the text access fail with a null pointer.
     */
    private fun View.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    /**
     * Reads the adapter's title for the page the ViewPager currently shows; the !! fails the test
     * if no adapter is set yet.
     */
    private fun GameActivity.tab() = findViewById<ViewPager>(R.id.viewPager).let { it.adapter!!.getPageTitle(it.currentItem) }

    private fun GameActivity.showTab(index: Int) = findViewById<ViewPager>(R.id.viewPager).setCurrentItem(index)

    /**
     * Waits because ViewPager page fragments are created and get their views only after the pager
     * lays them out; the first fragment of the class is returned.
     */
    private fun <T : Fragment> GameActivity.page(cls: Class<T>): View {
        TestSupport.waitFor { supportFragmentManager.fragments.any { cls.isInstance(it) && it.view != null } }
        return supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()
    }

    /**
     * Counts adapter items rather than laid-out children, so it reflects the data even before rows
     * are drawn.
     */
    private fun View.rows() = findViewById<RecyclerView>(R.id.list).adapter!!.itemCount

    /**
     * Checks only the view's own visibility, not whether its parents are shown.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun finishedGameShowsItsHeaderAndEveryTabFromTheServersDetails() {
        val game = openGame(1175)
        // Plays arrive from the server after the screen opens, so the header and the other tabs
        // are read only once plays are present.
        TestSupport.waitFor { game.page(PlaysFragment::class.java).rows() > 0 }

        assertEquals(listOf("Chiefs", "17", "Final", "16", "Raiders"),
            game.texts(R.id.awayNameView, R.id.awayScoreView, R.id.statusView, R.id.homeScoreView, R.id.homeNameView))
        assertEquals("Team Stats", game.tab())
        assertTrue(game.page(GameStatsFragment::class.java).run { shown(R.id.comparisonTable) && shown(R.id.linescoreTable) })
        val scores = game.page(ScoresFragment::class.java).findViewById<RecyclerView>(R.id.list)
        // The first laid-out child of the scores list is a plain TextView holding a quarter
        // heading.
        assertEquals("1st Quarter", (scores.getChildAt(0) as TextView).text)
        game.showTab(4)
        assertTrue(game.page(GamePlayerStatsFragment::class.java).shown(R.id.statsContainer))
        game.showTab(0)
        // Page 0 holds the matchup; the kickoff and away-team texts are checked only by their
        // starts.
        val matchup = game.page(MatchupFragment::class.java)
        assertTrue(matchup.findViewById<TextView>(R.id.matchupAwayView).text.startsWith("Kansas City"))
        assertTrue(matchup.findViewById<TextView>(R.id.matchupStartView).text.startsWith("Kickoff"))
    }

    @Test
    fun liveGameShowsTheScorePossessionAndFieldAndOpensOnPlaysOnceItHasThem() {
        // The game list knows the live score but not the plays; the screen fetches them.
        val first = openGame(1203) { GameRepo.getGame(1203)!!.isLive }
        assertEquals("Matchup", first.tab())
        // On the first open the screen starts on Matchup and fetches the plays; it is then closed
        // and reopened with the same id, and the second time it opens on Plays.
        TestSupport.waitFor { first.page(PlaysFragment::class.java).rows() > 0 }
        first.finish()
        val game = TestSupport.show(GameActivity::class.java, intent(1203)).get()

        assertEquals("Plays", game.tab())
        assertEquals(listOf("Giants", "7", "17", "Chiefs"), game.texts(R.id.awayNameView, R.id.awayScoreView, R.id.homeScoreView, R.id.homeNameView))
        assertTrue(game.texts(R.id.statusView)[0].startsWith("2nd 1:40"))
        // Kansas City (home) has the ball: the possession icon is by its score only.
        assertNotNull(game.findViewById<TextView>(R.id.homeScoreView).compoundDrawables[2])
        assertNull(game.findViewById<TextView>(R.id.awayScoreView).compoundDrawables[0])
        // The field view is a sibling of the ViewPager, found among its parent's children; single
        // fails if there is none or more than one.
        val field = (game.findViewById<View>(R.id.viewPager).parent as ViewGroup).children.filterIsInstance<FootballFieldView>().single()
        assertTrue(field.visibility == View.VISIBLE && field.shown(R.id.indicator))
        assertEquals(listOf("KC", "NYG"), field.texts(R.id.homeEndZoneText, R.id.awayEndZoneText))
    }

    @Test
    fun scheduledGameOpensOnTheMatchupWithoutScoresOrStats() {
        val game = openGame(1224)
        // Waits until the model has published a game value before the tab and header are read.
        TestSupport.waitFor { game.model.gameObservable.value != null }

        assertEquals("Matchup", game.tab())
        // INVISIBLE rather than GONE, so the score's space in the header is kept.
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.homeScoreView).visibility)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.toolbarAlarmIcon).visibility)
        game.showTab(3)
        assertEquals("Team stats will be available once the game starts.",
            game.page(GameStatsFragment::class.java).findViewById<TextView>(R.id.emptyText).text)
    }

    @Test
    fun withoutTheServerTheScreenShowsTheStoredGameWithEmptyTabs() {
        val game = openGame(1175, online = false)
        // Waits for the server call to end in failure; the header still shows the stored final
        // score taken from the game list.
        TestSupport.waitFor { game.model.gameObservable.value?.isFailure == true }

        assertEquals(listOf("17", "Final", "16"), game.texts(R.id.awayScoreView, R.id.statusView, R.id.homeScoreView))
        assertTrue(game.page(GameStatsFragment::class.java).run { shown(R.id.emptyText) && !shown(R.id.statsContainer) })
        assertTrue(game.page(PlaysFragment::class.java).shown(R.id.empty))
    }

    @Test
    fun unknownOrMissingGameIdClosesTheScreen() {
        // The main screen is started and stopped first, without a pinned clock or a server.
        TestSupport.launchApp().pause().stop()
        // 99999 is an id the app does not know, and null leaves the extra out; both must end in
        // the same way.
        for (gid in listOf(99999, null)) {
            // Android runs no further lifecycle step for an activity that finishes in onCreate.
            val screen = Robolectric.buildActivity(GameActivity::class.java, intent(gid)).create()
            assertTrue(screen.get().isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).resultCode)
            // Each controller is built directly here, so it is destroyed here before the next id
            // is tried.
            screen.destroy()
        }
    }
}
