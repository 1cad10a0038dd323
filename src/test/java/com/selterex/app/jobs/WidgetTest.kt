/*
 * Robolectric tests of the home-screen widget. They check its header title, the rows its service
 * builds for the week's games, the chain of screens a row tap starts, and the refresh button with
 * its repeating alarm. Before each test the app runs once with the server up until a gameday
 * status code is stored, is then destroyed, and the time zone is saved as New York. The widget
 * therefore works from the stored games and shows Eastern times. Each test sets widgetId before it
 * reads header.
 */
package com.selterex.app.jobs

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.SplashActivity
import com.selterex.app.widget.SportsWidgetProvider
import com.selterex.app.widget.SportsWidgetService
import com.selterex.library.base.repository.AppRepo
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.TimeZoneRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home-screen widget: this week's games, its refresh button and a tap on a game. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's shadow of the widget manager, used to place widgets and read their inflated
     * views.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private var widgetId = 0
    /**
     * A getter, so it looks up the view for the current widgetId every time it is read.
     */
    private val header get() = widgets.getViewFor(widgetId)

    /** The app was opened (with the server up) and took the live scores; times show in Eastern. */
    @Before
    fun openApp() {
        TestSupport.pinClock()
        TestSupport.startServer()
        val main = TestSupport.launchApp()
        // A stored status code above 0 is the condition the launch must reach before it is torn
        // down.
        TestSupport.waitFor { AppRepo.getLastGamedayStatusCode() > 0 }
        main.pause().stop().destroy()
        TimeZoneRepo.instance.saveTimeZone("America/New_York")
    }

    @After
    fun tearDown() {
        TestSupport.stopServer()
        TestSupport.finish()
    }

    @Test
    fun widgetListsThisWeeksGamesAndATapOpensTheGame() {
        // Placing the widget with this layout returns the id that header reads.
        widgetId = widgets.createWidget(SportsWidgetProvider::class.java, R.layout.view_widget)
        assertEquals("Week 14 • Kansas City Football", text(header, R.id.headerTitleView))
        // The home screen asks the widget's service for the rows of its list.
        val rows = Robolectric.buildService(SportsWidgetService::class.java).create().get().onGetViewFactory(Intent())
        // The factory is driven the way a collection widget's host drives it: onCreate first, then
        // onDataSetChanged, before any row is read.
        rows.onCreate()
        rows.onDataSetChanged()
        assertEquals(GameRepo.gamesForWeek("Week 14").size, rows.count)
        val list = header.findViewById<ListView>(R.id.listView)
        // Each row's RemoteViews is marked as a collection child and applied into real views under
        // the widget's list, so its texts can be read and it can be clicked.
        val views = (0 until rows.count).map { rows.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, list) }
        // Rows are found by item id, which is expected to equal the game id, rather than by
        // position.
        fun row(gameId: Int) = views[(0 until rows.count).first { rows.getItemId(it) == gameId.toLong() }]
        val live = GameRepo.getGame(1203)!!
        assertTrue(live.isLive)
        // The live game's expected scores come from the stored game, since they depend on what the
        // server sent.
        assertEquals(listOf("Giants", "${live.awayScore}", "Chiefs", "${live.homeScore}"), scores(row(1203)))
        assertEquals(listOf("Saints", "17", "Panthers", "21", "Final"), scores(row(1194)) + text(row(1194), R.id.widgetStatusView))
        // A game not yet played shows empty score cells, and its status gives the day and start
        // time in Eastern.
        assertEquals(listOf("Buccaneers", "", "Jets", ""), scores(row(1207)))
        assertEquals("Sun, Dec 13\n8:20 PM", text(row(1207), R.id.widgetStatusView))

        // The home screen shows the rows in the widget's list; a tap sends its template with the row's game.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = views.size
            override fun getItem(position: Int) = views[position]
            override fun getItemId(position: Int) = rows.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = views[position]
        }
        // The list is measured 1000 wide and up to 10000 high, then laid out, so it has placed
        // children for performItemClick to act on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        // The click passes the row's view, its position and 1203 as the item id.
        list.performItemClick(row(1203), views.indexOf(row(1203)), 1203)

        // The tap starts the splash screen with the game id. From there the id passes through the
        // main screen to the game screen.
        val splash = TestSupport.awaitStarted(SplashActivity::class.java)
        assertEquals(1203, splash.getIntExtra("gid", 0))
        // Each activity is built by hand from the intent the previous one started, in order:
        // splash, main, then game.
        Robolectric.buildActivity(SplashActivity::class.java, splash).setup()
        val main = Robolectric.buildActivity(MainActivity::class.java, TestSupport.awaitStarted(MainActivity::class.java)).setup()
        val game = TestSupport.awaitStarted(GameActivity::class.java)
        assertEquals(1203, game.getIntExtra("gid", 0))
        val screen = Robolectric.buildActivity(GameActivity::class.java, game).setup()
        // The game screen must stay open for a known game id.
        assertFalse(screen.get().isFinishing)
        screen.pause().stop().destroy()
        main.pause().stop().destroy()
    }

    @Test
    fun refreshButtonRefreshesTheWidgetAndSaysWhen() {
        // Placed offline 20 minutes after the app's refresh: the refresh that placing starts fails
        // (the port is closed until the server starts again), and the widget says when the last was.
        TestSupport.stopServer()
        // 17:50 Eastern is 20 minutes after the time of the app's refresh in setUp, which gives
        // "Refreshed 20 min ago".
        TestSupport.pinClock("2026-12-13T17:50:00-05:00")
        widgetId = widgets.createWidget(SportsWidgetProvider::class.java, R.layout.view_widget)
        assertEquals("Refreshed 20 min ago", text(header, R.id.refreshView))
        TestSupport.startServer()
        // With the server back, the tap's refresh can succeed. The test waits for the text to
        // change instead of waiting a fixed time.
        header.findViewById<View>(R.id.refreshView).performClick()
        TestSupport.waitFor { text(header, R.id.refreshView) == "Refreshed just now" }
        // Games are live: the widget refreshes itself every 2 minutes.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        // 2 * 60 * 1000 ms is two minutes.
        assertEquals(2 * 60 * 1000L, alarm.interval)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * The four score cells in display order: away name, away score, home name, home score.
     */
    private fun scores(row: View) = listOf(R.id.widgetAwayView, R.id.widgetAwayScoreView, R.id.widgetHomeView, R.id.widgetHomeScoreView).map { text(row, it) }
}
