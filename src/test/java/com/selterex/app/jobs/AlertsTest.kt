/*
 * Robolectric tests for the alerts screen, opened from the alarm icon of a game or team screen or
 * reached through the settings. Controllers are moved through their lifecycle by hand: the screen
 * under the alerts is paused, and it is resumed once the alerts screen has finished. Each test
 * then checks the saved Alarm in AlarmRepo, the toast and the drawable of the alarm icon. The
 * global alarm time in Settings is saved in setUp and put back in tearDown, because choosing a
 * time on the wheel changes it.
 */
package com.selterex.app.jobs

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.NotificationActivity
import com.selterex.app.ui.activities.SportsActivity
import com.selterex.app.ui.activities.TeamActivity
import com.selterex.app.ui.fragments.SettingsFragment
import com.selterex.app.ui.views.WheelPicker
import com.selterex.library.base.model.Alarm
import com.selterex.library.base.repository.AlarmRepo
import com.selterex.library.base.repository.GameRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.math.roundToInt

/** Alerts for a game or a team, chosen on the screen that the alarm icons open. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    /**
     * The Robolectric application, used for intents and system services.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private var alarmTime = 0
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Kept here so tearDown can undo the change the time wheel makes.
        alarmTime = Settings.instance.alarmTime
        TestSupport.pinClock()
        main = TestSupport.launchApp()
    }

    @After
    fun tearDown() {
        TestSupport.closeAll()
        Settings.instance.alarmTime = alarmTime
        TestSupport.finish()
    }

    /**
     * All alert switches in screen order; checked() compares its result with this list, so its
     * order matters.
     */
    private val switchIds = listOf(R.id.gameStartSwitch, R.id.pushScoresSwitch, R.id.pushRedzoneSwitch, R.id.pushPeriodSwitch,
        R.id.pushOvertimeSwitch, R.id.pushCloseGameSwitch, R.id.pushEndGameSwitch)

    private fun NotificationActivity.checked() = switchIds.filter { findViewById<CompoundButton>(it).isChecked }

    private fun NotificationActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /** The alerts screen that a tap on the alarm icon of [screen] starts, in front of it. */
    private fun openAlerts(screen: ActivityController<*>): ActivityController<NotificationActivity> {
        screen.get().findViewById<View>(R.id.toolbarAlarmIcon).performClick()
        // The tapped screen is paused, since the alerts screen comes up in front of it.
        screen.pause()
        return TestSupport.show(NotificationActivity::class.java, TestSupport.awaitStarted(NotificationActivity::class.java))
    }

    /** Closes the alerts screen (done or cancelled) and brings [screen] back. */
    private fun back(alerts: ActivityController<NotificationActivity>, screen: ActivityController<*>) {
        // Done and cancel must both finish the alerts screen before it is torn down.
        assertTrue(alerts.get().isFinishing)
        alerts.pause().stop().destroy()
        screen.resume()
    }

    /** The game or team screen, opened from the main screen as the game list or the team list does. */
    private fun <T : SportsActivity> open(cls: Class<T>, key: String, id: Int): ActivityController<T> {
        // The main screen is stopped, as it would be under a newly opened screen.
        main.pause().stop()
        return TestSupport.show(cls, Intent(app, cls).putExtra(key, id))
    }

    /**
     * The drawable resource id the icon was last set from, compared with the on and off alarm
     * icons.
     */
    private fun alarmIcon(screen: ActivityController<*>) =
        shadowOf(screen.get().findViewById<ImageView>(R.id.toolbarAlarmIcon).drawable).createdFromResId

    /** Drags the wheel up by [items] items and lets go, as a finger would. */
    private fun WheelPicker.drag(items: Int) {
        // Every event shares one down time; each later event is one second after the one before.
        val t = SystemClock.uptimeMillis()
        val y = height / 2f
        // Forty dp per item, so three items at density 1 are 120 pixels.
        val dy = (40 * resources.displayMetrics.density).roundToInt() * items
        // Down at the middle, then move and up at the same spot higher up, so the wheel turns by
        // exactly the dragged distance.
        listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y - dy, MotionEvent.ACTION_UP to y - dy).forEachIndexed { i, (action, at) ->
            dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000L, action, width / 2f, at, 0))
        }
    }

    @Test
    fun gameAlertsChosenFromTheGameScreenAreSavedAndLightItsAlarmIcon() {
        val game = open(GameActivity::class.java, "gid", 1224)
        val controller = openAlerts(game)
        val alerts = controller.get()
        assertEquals(emptyList<Int>(), alerts.checked())

        alerts.tap(R.id.selectAll)
        assertEquals(switchIds, alerts.checked())
        alerts.tap(R.id.pushRedzoneSwitch)
        alerts.tap(R.id.changeTimeLink)
        // The wheel is measured only after the change-time link shows it, and drag needs its
        // height.
        TestSupport.waitFor { alerts.findViewById<View>(R.id.timePicker).height > 0 }
        alerts.findViewById<WheelPicker>(R.id.timePicker).drag(3)
        assertEquals("15 minutes before game start", alerts.findViewById<TextView>(R.id.gameStartSwitch).text.toString())
        alerts.tap(R.id.done)

        assertEquals("Notifications updated for Lions @ Chiefs", ShadowToast.getTextOfLatestToast())
        val alarm = AlarmRepo.getAlarm("g1224")!!
        // Select all set every switch, the red zone tap then cleared that one, and the wheel set
        // the start alert to 15 minutes.
        assertEquals(listOf(true, false, 15), listOf(alarm.score, alarm.redZone, alarm.gameStart))
        // The chosen time is also stored as the app-wide alarm time.
        assertEquals(15, Settings.instance.alarmTime)
        back(controller, game)
        // The icon can change after the screen resumes, so the test waits for it.
        TestSupport.waitFor { alarmIcon(game) == R.drawable.titlebar_alarm_on }
    }

    @Test
    fun teamAlertsCoverItsGamesAndClearingThemRemovesTheAlarm() {
        val team = open(TeamActivity::class.java, "tid", 14)
        var alerts = openAlerts(team)
        // A team's alerts header names the team and covers all its games.
        assertEquals("Set Notifications\nAll Chiefs games", alerts.get().findViewById<TextView>(R.id.headerView).text.toString())
        alerts.get().tap(R.id.pushScoresSwitch)
        alerts.get().tap(R.id.done)
        back(alerts, team)
        // Team alarms are stored under "t" plus the team id, game alarms under "g" plus the game
        // id.
        assertTrue(AlarmRepo.getAlarm("t14")!!.score)
        TestSupport.waitFor { alarmIcon(team) == R.drawable.titlebar_alarm_on }

        // The team's alarm lights its games' icons, and a game's alerts start from its teams' choices.
        team.pause()
        val game = TestSupport.show(GameActivity::class.java, Intent(app, GameActivity::class.java).putExtra("gid", 1224))
        // Game 1224 has no alarm of its own; its icon is lit by the team's alarm.
        assertEquals(R.drawable.titlebar_alarm_on, alarmIcon(game))
        alerts = openAlerts(game)
        // The game's switches start from the team's choice, the scores switch only.
        assertEquals(listOf(R.id.pushScoresSwitch), alerts.get().checked())
        // Cancel leaves the stored alarms as they are.
        alerts.get().tap(R.id.cancel)
        back(alerts, game)
        game.pause().stop().destroy()
        team.resume()

        alerts = openAlerts(team)
        // Clear all unchecks every switch; saving that removes the team's alarm, not stores an
        // empty one.
        alerts.get().tap(R.id.clearAll)
        alerts.get().tap(R.id.done)
        assertNull(AlarmRepo.getAlarm("t14"))
        assertEquals("Notifications removed for all games for Chiefs", ShadowToast.getTextOfLatestToast())
        back(alerts, team)
        TestSupport.waitFor { alarmIcon(team) == R.drawable.titlebar_alarm }
    }

    @Test
    fun savingWithoutAConnectionSavesNothingAndKeepsTheScreenOpen() {
        val alerts = openAlerts(open(GameActivity::class.java, "gid", 1224)).get()
        // No active network from here on, so saving finds the device offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        alerts.tap(R.id.selectAll)
        alerts.tap(R.id.done)

        // The screen stays open so the user can try again.
        assertFalse(alerts.isFinishing)
        assertTrue(ShadowToast.showedToast("Sorry, could not update notifications because you're not online."))
        // Nothing at all was stored in the repository.
        assertEquals(emptyList<Alarm>(), AlarmRepo.getAlarms())
    }

    @Test
    fun clearingAllAlertsInTheSettingsRemovesEveryStoredAlarm() {
        // Seeds one stored alarm for game 1224, so the clear has something to remove.
        AlarmRepo.saveAlarm(Alarm("g1224").apply { score = true }, GameRepo.getGame(1224)!!)
        val screen = main.get()
        // Selects the settings item by calling the screen's navigation handler directly.
        screen.onNavigationItemSelected(screen.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.drawer_settings))
        TestSupport.waitFor { screen.supportFragmentManager.fragments.any { it is SettingsFragment && it.view != null } }

        // The row asks for confirmation first; the dialog's positive button below confirms.
        screen.findViewById<View>(R.id.clearNotificationsRow).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The alarms are removed asynchronously, so the test waits until none are left.
        TestSupport.waitFor { AlarmRepo.getAlarms().isEmpty() }
    }
}
