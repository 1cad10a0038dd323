/*
 * Robolectric tests of a team's screen. They cover its header, tabs, schedule, standings, stats
 * and leaders for team 14, the favourite icon, the alert and ticket icons, and an unknown team id.
 * setUp pins the clock and starts the server before every test. openTeam keeps one paused main
 * screen at opened[0] and starts each TeamActivity from it, so a second call in one test opens a
 * fresh team screen over the same main screen.
 */
package com.selterex.app.jobs

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.TestSupport.shownTexts
import com.selterex.app.TestSupport.views
import com.selterex.app.ui.activities.NotificationActivity
import com.selterex.app.ui.activities.TeamActivity
import com.selterex.app.ui.fragments.standings.StandingsChildFragment
import com.selterex.app.ui.team.TeamGameView
import com.selterex.app.ui.team.TeamPlayerStatsFragment
import com.selterex.app.ui.team.TeamScheduleFragment
import com.selterex.app.ui.team.TeamStatsFragment
import com.selterex.app.ui.views.SportsTabLayout
import com.selterex.library.base.model.Team
import com.selterex.library.base.repository.TeamRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TeamScreenTest {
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

    /** The team screen as the app opens it (TeamActivity.start), over the main screen. */
    private fun openTeam(teamId: Int): TeamActivity {
        // Only the first call launches the main screen. Later calls reuse opened[0], so every team
        // screen starts from the same paused activity.
        if (opened.isEmpty()) opened += TestSupport.launchApp().pause()
        TeamActivity.start(teamId, opened[0].get())
        // TeamActivity.start only issues an intent, so the screen is built from the intent it
        // started and recorded in opened for tearDown.
        val screen = Robolectric.buildActivity(TeamActivity::class.java, TestSupport.awaitStarted(TeamActivity::class.java))
        opened += screen
        return screen.setup().get()
    }

    /**
     * Returns the root view of the first fragment of type F in the screen's fragment manager.
     * first throws if there is no such fragment, and requireView throws if that fragment has no
     * view.
     */
    private inline fun <reified F : Fragment> page(screen: TeamActivity): View =
        screen.supportFragmentManager.fragments.first { it is F }.requireView()

    /**
     * The resource id the icon's drawable was created from, used to tell the plain and highlighted
     * icons apart.
     */
    private fun icon(screen: TeamActivity, id: Int) = shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun teamScreenShowsTheTeamsScheduleStandingsStatsAndLeaders() {
        val screen = openTeam(14)

        // The team info holds three lines: location, name and record.
        assertEquals("Kansas City\nChiefs\n9-3", screen.findViewById<TextView>(R.id.teamInfo).text.toString())
        val tabs = screen.findViewById<SportsTabLayout>(R.id.tabLayout)
        assertEquals(listOf("Schedule", "Standings", "Stats", "Team Leaders"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // The 17 games and the bye week (13), opened at the next game: Week 14 at home to the Giants.
        val schedule = page<TeamScheduleFragment>(screen).findViewById<RecyclerView>(R.id.list)
        // 18 rows: 17 games plus 1 bye week.
        assertEquals(18, schedule.adapter!!.itemCount)
        // The first attached row is expected to be the Week 14 game, so the list must open at that
        // row and not at the top.
        assertEquals(listOf("vs", "Giants 10-2"), shownTexts(views<TeamGameView>(schedule).first()).take(2))
        val bye = TestSupport.row(schedule, "Bye Week")
        // The bye is the 13th row, which is adapter position 12 because positions start at 0.
        assertEquals(12, schedule.getChildAdapterPosition(bye))
        assertTrue("Week 13" in shownTexts(bye))

        // The team's conference from the server's standings.
        TestSupport.waitFor { "Chiefs" in shownTexts(page<StandingsChildFragment>(screen)) }
        val standings = shownTexts(page<StandingsChildFragment>(screen))
        assertTrue("American Football Conference" in standings)
        assertFalse("National Football Conference" in standings)

        // The team's numbers with their ranks, and its own players only among the leaders.
        assertTrue(listOf("Points", "313", "6th") in shownTexts(page<TeamStatsFragment>(screen)).windowed(3))
        val leaders = shownTexts(page<TeamPlayerStatsFragment>(screen))
        assertTrue("Aaron Nash  QB" in leaders)
        assertFalse("Aaron Granger  QB" in leaders)
    }

    @Test
    fun favouriteToggleIsKeptAndTheIconFollows() {
        // The app's own team is a favourite from the first start.
        var screen = openTeam(14)
        assertEquals(R.drawable.titlebar_favorite_highlighted, icon(screen, R.id.toolbarFavoriteIcon))

        // Tapping the icon turns the favourite off and must swap the icon immediately.
        screen.findViewById<View>(R.id.toolbarFavoriteIcon).performClick()
        assertEquals(R.drawable.titlebar_favorite, icon(screen, R.id.toolbarFavoriteIcon))

        // A fresh team screen checks that the change was stored, not only drawn on the old screen.
        screen = openTeam(14)
        assertFalse(TeamRepo.isFavorite(14))
        assertEquals(R.drawable.titlebar_favorite, icon(screen, R.id.toolbarFavoriteIcon))
    }

    @Test
    fun alertIconOpensTheTeamsAlertsAndTicketsOpenTheTeamsTicketPage() {
        // No ticket page: no ticket icon.
        assertEquals(View.GONE, openTeam(1).findViewById<View>(R.id.toolbarTicketIcon).visibility)

        // The bundled season has no ticket pages; the Chiefs get one (URL-encoded, as the feed sends it).
        val kc = TeamRepo.getTeam(14)!!
        // The team is saved again with every field copied from the stored team and only the ticket
        // value set, here percent-encoded.
        TeamRepo.saveTeams(listOf(Team(kc.id, kc.leagueId, kc.conferenceId, kc.divisionId, kc.location, kc.name,
            kc.shortName, kc.color, kc.channel, "https%3A%2F%2Fexample.com%2Ftickets%3Fteam%3Dkc")))
        val screen = openTeam(14)

        screen.findViewById<View>(R.id.toolbarAlarmIcon).performClick()
        // The alert icon must start NotificationActivity carrying this team's id.
        assertEquals(14, TestSupport.awaitStarted(NotificationActivity::class.java).getIntExtra("tid", 0))

        screen.findViewById<View>(R.id.toolbarTicketIcon).performClick()
        // The ticket icon must start a view intent whose data is the decoded address.
        assertEquals("https://example.com/tickets?team=kc", TestSupport.awaitIntent { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun anUnknownTeamClosesTheScreen() {
        // Team 99 is not in the data, so the screen is expected to be finishing by the end of
        // setup.
        assertTrue(openTeam(99).isFinishing)
    }
}
