/*
 * Robolectric tests of app start-up. The first launch runs with no server, falls back to the
 * bundled season and opens at its current week. Later launches replace that season with the
 * server's only once the pinned clock is past the post-season. Each test pins the clock before
 * launching, and tearDown stops the server and calls TestSupport.finish after every test,
 * including the one that never started a server.
 */
package com.selterex.app.jobs

import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.gameRow
import com.selterex.app.TestSupport.rows
import com.selterex.app.TestSupport.texts
import com.selterex.app.ui.views.GameView
import com.selterex.library.base.repository.GameRepo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.View
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() {
        TestSupport.stopServer()
        TestSupport.finish()
    }

    @Test
    fun firstStartWithTheServerDownShowsTheBundledSeasonsCurrentWeek() {
        TestSupport.pinClock()
        val main = TestSupport.launchApp().get()
        val list = main.findViewById<RecyclerView>(R.id.gameList)
        // Waits until a GameView row is attached to the list, so the toolbar label and the stored
        // game are read after games have been bound rather than partway through start-up.
        TestSupport.waitFor { (0 until list.childCount).any { list.getChildAt(it) is GameView } }

        assertEquals("Week 14", main.findViewById<TextView>(R.id.toolbarNavText).text.toString())
        // Game 1203 must still be scheduled, as it is in the bundled season, because no server was
        // up to report anything else.
        assertTrue(GameRepo.getGame(1203)!!.isScheduled)
    }

    @Test
    fun laterStartsTakeTheServersSeasonOnlyOnceThePostSeasonHasEnded() {
        val early = 1195 // Week 14, 1 PM: final on the server at NOW, scheduled in the bundled season
        TestSupport.pinClock()
        // The first launch runs with the server down and is torn down completely, so the next
        // launch counts as a later start.
        TestSupport.launchApp().pause().stop().destroy()
        TestSupport.startServer()
        // A second launch with the server up, still at the pinned in-season time. The assertion
        // below expects the early game to stay scheduled, meaning the server's season was not
        // taken yet.
        TestSupport.launchApp().pause().stop().destroy()
        assertTrue(GameRepo.getGame(early)!!.isScheduled)

        // Moving the clock to February, past the post-season, is what lets the third launch take
        // the server's season.
        TestSupport.pinClock("2027-02-10T12:00:00-05:00")
        val main = TestSupport.launchApp()
        val m = main.get()
        assertEquals("Week 18", m.findViewById<TextView>(R.id.toolbarNavText).text.toString())
        // Four taps on previous from Week 18 land on Week 14 (18 - 4 = 14), the week that lists
        // the early game.
        repeat(4) { m.findViewById<View>(R.id.toolbarNavPrevious).performClick() }
        // The expected scores come from the server's own response for the game rather than fixed
        // numbers, so the row is compared with whatever the server reports.
        val server = JSONObject(TestSupport.serverGet("game/$early"))
        val row = texts(gameRow(rows(m.findViewById(R.id.gameList)), early)!!)
        assertTrue(row.toString(), row.containsAll(listOf("Final", "${server.getInt("homeScore")}", "${server.getInt("awayScore")}")))
        main.pause().stop().destroy()
    }
}
