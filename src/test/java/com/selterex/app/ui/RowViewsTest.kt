/*
 * Robolectric tests that bind one row view twice with different data, as a RecyclerView does when
 * it reuses a row. They check that what the first bind left behind neither remains nor breaks the
 * second bind. A launched MainActivity supplies the context every row is inflated with, and
 * tearDown closes all controllers through TestSupport.closeAll.
 */
package com.selterex.app.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.views
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.stats.StatsScrollingHeaderDataRowView
import com.selterex.app.ui.stats.TeamPlayerStatsTable
import com.selterex.app.ui.standings.StandingsHeaderRowView
import com.selterex.app.ui.views.FootballFieldView
import com.selterex.app.ui.views.GameView
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.PlayerStatRow
import com.selterex.library.base.model.StandingsRow
import com.selterex.library.base.model.football.FootballLive
import com.selterex.library.base.model.stats.StatHeader
import com.selterex.library.base.model.stats.StatRow
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** List rows bound again with another row's data, as a recycled row is. */
@RunWith(RobolectricTestRunner::class)
class RowViewsTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestSupport.pinClock()
        main = TestSupport.launchApp().get()
    }

    @After
    fun tearDown() {
        TestSupport.closeAll()
        TestSupport.finish()
    }

    /**
     * Inflates without attaching: the throwaway FrameLayout only supplies layout parameters. The
     * cast to T is unchecked, so a wrong type fails where the caller uses the result.
     */
    private fun <T : View> inflate(layout: Int): T = LayoutInflater.from(main).inflate(layout, FrameLayout(main), false) as T

    @Test
    fun tableRowsTakeRowsWithoutValuesOrRanks() {
        val header = inflate<StandingsHeaderRowView>(R.layout.view_standings_header_row)
        // An empty header row is bound first, so the second bind starts from a view that has seen
        // no values.
        header.bindRow(StandingsRow(isHeaderRow = true, values = emptyList()), false)
        header.bindRow(StandingsRow(isHeaderRow = true, values = listOf("AFC West", "W", "L")), false)
        assertEquals("AFC West", header.findViewById<TextView>(R.id.labelCell).text.toString())
        assertEquals(4, header.childCount)

        val columns = inflate<StatsScrollingHeaderDataRowView>(R.layout.view_stats_scrolling_header_data_row)
        columns.bindPlayerRow(PlayerStatRow(values = listOf("P. Mahomes", "C/ATT", "YDS")), false)
        // Rebinding with no values must remove the cells the first bind added, leaving the data
        // layout with no children.
        columns.bindPlayerRow(PlayerStatRow(values = emptyList()), false)
        assertEquals(0, columns.findViewById<LinearLayout>(R.id.dataLayout).childCount)

        // a value row with fewer ranks than columns: the missing rank shows as 0, none is read past the end
        val table = inflate<View>(R.layout.fragment_team_stats).findViewById<TeamPlayerStatsTable>(R.id.teamStatsTable)
        table.update(listOf(StatRow(isHeader = true, category = "Passing", headers = listOf(StatHeader("YDS", "Yards"), StatHeader("TD", "Touchdowns"))),
            StatRow(values = listOf("3200", "24"), ranks = listOf(4))))
        assertEquals(3, table.adapter!!.itemCount)
    }

    @Test
    fun aLiveGameWithoutLiveDataShowsNoFieldOrStatusOfTheGameBefore() {
        val row = inflate<GameView>(R.layout.view_game)
        // A game in progress with live data: second quarter, 8:42 on the clock, started one hour
        // before the current time.
        val live = Game(id = 9001, leagueId = 1, homeId = 14, awayId = 7, start = DateTime.now().minusHours(1), status = Game.IN_PROGRESS,
            homeScore = 7, awayScore = 3, live = FootballLive(quarter = 2, clock = "8:42", statusLine1 = "KC ball"))
        row.bind(live, null)
        assertEquals(View.VISIBLE, views<FootballFieldView>(row).single().visibility)

        // The same game with a new id and no live data, bound into the view that just showed the
        // field.
        row.bind(live.copy(id = 9002, live = null), null)
        assertEquals(View.GONE, views<FootballFieldView>(row).single().visibility)
        // The status areas filled in by the live bind must be hidden as well.
        assertEquals(View.GONE, row.findViewById<View>(R.id.bottomStatusLayout).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.rightStatusTextView).visibility)
    }
}
