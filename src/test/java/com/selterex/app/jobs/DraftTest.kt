/*
 * Robolectric tests for the draft board, run against a test server that supplies the draft. The
 * main screen is the first entry in opened; over() pauses it, runs the opening action, and builds
 * the screen that action started. The tests read the board's rows through TestSupport helpers and
 * check round headers, picks, the pick detail, the filter choices and the error and empty states.
 * tearDown closes every opened screen before stopping the server.
 */
package com.selterex.app.jobs

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.shownTexts
import com.selterex.app.TestSupport.views
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.draft.DraftFilterActivity
import com.selterex.app.ui.draft.DraftItemView
import com.selterex.app.ui.draft.DraftPickDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DraftTest {
    /**
     * The main screen's controller comes first; screens opened over it follow, and all are closed
     * in tearDown.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        TestSupport.pinClock()
        TestSupport.startServer()
    }

    @After
    fun tearDown() {
        TestSupport.close(opened)
        TestSupport.stopServer()
        TestSupport.finish()
    }

    /** The draft board, once it shows picks. */
    private fun openBoard(): RecyclerView {
        val main = TestSupport.launchApp().also { opened += it }.get()
        TestSupport.openDrawerItem(main, R.id.drawer_draft)
        val board = main.findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { views<DraftItemView>(board).isNotEmpty() }
        return board
    }

    /**
     * Only valid after a launch has added the main controller to opened.
     */
    private val main get() = opened[0].get() as MainActivity

    /** Opens [cls] from the main screen, which pauses meanwhile. */
    private fun <A : android.app.Activity> over(cls: Class<A>, open: () -> Unit): A {
        // The main screen pauses before the new one is started, as it would when covered.
        opened[0].pause()
        open()
        // The intent the opening action started is turned into a fully set-up activity and
        // recorded for tearDown.
        return Robolectric.buildActivity(cls, TestSupport.awaitStarted(cls)).also { opened += it }.setup().get()
    }

    /** Picks [choice] in the draft filter and comes back to the board. */
    private fun filterBy(choice: String) {
        val filter = over(DraftFilterActivity::class.java) { main.findViewById<View>(R.id.toolbarFilterIcon).performClick() }
        val choices = filter.findViewById<RecyclerView>(R.id.list)
        // Waits until all 37 filter rows are loaded before looking one up by its text.
        TestSupport.waitFor { choices.adapter!!.itemCount == 37 }
        TestSupport.row(choices, choice).performClick()
        // Picking a choice must finish the filter screen by itself.
        assertTrue(filter.isFinishing)
        opened[0].resume()
    }

    @Test
    fun boardShowsThePicksByRoundAndADraftedPickOpensItsDetail() {
        val board = openBoard()
        // Two rounds of 32 picks, each under its round.
        assertEquals(66, board.adapter!!.itemCount)
        assertEquals(listOf("Round 1"), shownTexts(board.getChildAt(0)))
        val picks = views<DraftItemView>(board)
        // The texts are the pick number, the team, and the player's name over position and school.
        assertEquals(listOf("2", "Cardinals", "Felix Gaines\nEDGE • Michigan"), shownTexts(picks[1]))
        val detail = over(DraftPickDetailActivity::class.java) { picks[1].performClick() }
        TestSupport.waitFor { detail.supportActionBar!!.title == "Felix Gaines" }
        val shown = shownTexts(detail.window.decorView)
        // Only membership is checked, so other texts on the detail screen do not matter.
        assertTrue(listOf("EDGE • Michigan", "6-4, 259\nLos Angeles, CA", "Cardinals", "Round 1, Pick 2").all { it in shown })

        // A pick not made yet shows no player and opens nothing.
        val notYet = TestSupport.row(board, "5")
        // The player text is empty for a pick not yet made.
        assertEquals(listOf("5", "Bears", ""), shownTexts(notYet))
        assertFalse(notYet.hasOnClickListeners())
    }

    @Test
    fun theFilterNarrowsTheBoardToARoundOrATeam() {
        val board = openBoard()
        filterBy("Round 2")
        // Round 2 alone is its 32 picks plus its header: 33 rows.
        TestSupport.waitFor { board.adapter!!.itemCount == 33 }
        assertEquals("Round 2", main.supportActionBar!!.title)
        assertEquals(listOf("Round 2"), shownTexts(board.getChildAt(0)))

        // The Chiefs have their own first-round pick and the Saints' (traded), and none in round 2.
        filterBy("Chiefs")
        // Two first-round picks under a single Round 1 header: 3 rows.
        TestSupport.waitFor { board.adapter!!.itemCount == 3 }
        assertEquals("Chiefs", main.supportActionBar!!.title)
        // The second text of each pick is its team; a traded pick also shows the team it came
        // from. Sorted, so the order on the board does not matter.
        assertEquals(listOf("Chiefs", "Chiefs\n\u21c6\ufe0e Saints"), views<DraftItemView>(board).map { shownTexts(it)[1] }.sorted())
    }

    @Test
    fun anUnknownPickShowsTheErrorMessage() {
        opened += TestSupport.launchApp()
        // Opens the detail for pick 999 directly, which the server does not know.
        val detail = over(DraftPickDetailActivity::class.java) { DraftPickDetailActivity.launch(999, main) }
        TestSupport.waitFor { TestSupport.snackbar(detail) != null }
        // The snackbar shows the server's HTTP error as text.
        assertEquals("HTTP 404 Not Found", TestSupport.snackbar(detail))
        // The toolbar title is a single space when no pick could be loaded.
        assertEquals(" ", detail.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun withTheServerDownTheBoardShowsTheEmptyText() {
        // The server is stopped before the launch, so the draft request fails from the start.
        TestSupport.stopServer()
        opened += TestSupport.launchApp()
        TestSupport.openDrawerItem(main, R.id.drawer_draft)
        val empty = TestSupport.screen(main).findViewById<TextView>(R.id.emptyView)
        TestSupport.waitFor { empty.isShown }
        assertEquals("The draft is not available right now.", empty.text.toString())
    }
}
