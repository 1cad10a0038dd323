/*
 * Opens the settings screen from the drawer before each test and checks that each choice is saved
 * and takes effect. Colour, dark mode and keep-screen-on make MainActivity finish and start itself
 * again. restart follows that by building a new controller from the started intent, destroying the
 * old one and waiting for the settings list to show. Time zone, TV and odds choices are checked on
 * one game list row, and the link rows through the next started intent. The helpers all read the
 * current activity through main, so they follow the replacement after each restart.
 */
package com.selterex.app.jobs

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.model.AppColor
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.views.GameView
import com.selterex.library.base.json.JsonParser
import com.selterex.library.base.model.Odds
import com.selterex.library.base.repository.GameRepo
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The settings screen (drawer "Settings"): each choice is saved and takes effect. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<MainActivity>
    /**
     * A getter, so after restart reassigns screen it returns the new activity, not the finished
     * one.
     */
    private val main get() = screen.get()

    @Before
    fun openSettings() {
        TestSupport.pinClock()
        screen = TestSupport.launchApp()
        TestSupport.openDrawerItem(main, R.id.drawer_settings, R.id.settingsList)
    }

    @After
    fun tearDown() {
        // Destroys whichever controller is current, which after a restart is the replacement.
        screen.pause().stop().destroy()
        TestSupport.resetSettings()
        TestSupport.finish()
    }

    @Test
    fun colourDarkModeAndKeepScreenOnAreSavedAndRestartTheScreenWithThem() {
        // Hidden features are off: their rows stay hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.longNameRow).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.logosRow).visibility)

        tap(R.id.colorRow)
        choose("Red")
        restart()
        // The toolbar's ColorDrawable must equal the resolved theme_red colour.
        assertEquals(ContextCompat.getColor(app, R.color.theme_red), (main.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)
        assertEquals("Red", text(R.id.colorValue))

        // One tap switches the mode without a selection dialog and restarts the screen.
        tap(R.id.modeRow)
        restart()
        // resolveAttribute fills the TypedValue; data 0 for isLightTheme means the active theme is
        // dark.
        val isLight = TypedValue().also { main.theme.resolveAttribute(R.attr.isLightTheme, it, true) }
        assertEquals(0, isLight.data)
        assertEquals("Dark", text(R.id.modeValue))

        // The flag is unset at the start, so the later check shows the tap turned it on.
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        tap(R.id.keepScreenOnRow)
        restart()
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // The settings are stored as a JSON string under key "settings" in the "settings"
        // preferences, opened with mode 0 (private); the !! calls fail if nothing was saved.
        val saved = JsonParser.fromJson<Settings>(app.getSharedPreferences("settings", 0).getString("settings", null)!!, Settings::class.java)!!
        assertEquals(AppColor.red, saved.theme.appColor)
        assertTrue(saved.darkTheme && saved.keepScreenOn)
    }

    @Test
    fun timeZoneTvAndOddsChoicesChangeTheGameList() {
        // Colts at Jaguars, Sunday 13:00 ET, with a channel and betting lines.
        GameRepo.saveGame(GameRepo.getGame(1195)!!.copy(tv = "CBS", odds = Odds("JAX -3", null, "O/U 44.5")))
        val before = coltsRow()
        assertTrue(before.findViewById<TextView>(R.id.tvTextView).text.endsWith("CBS"))
        // With odds on, a scheduled game's home score view shows the betting line instead of a
        // score.
        assertEquals("JAX -3", before.findViewById<TextView>(R.id.homeScoreView).text.toString())

        // coltsRow switched the drawer to the game list, so the settings screen is opened again.
        TestSupport.openDrawerItem(main, R.id.drawer_settings, R.id.settingsList)
        tap(R.id.timeZoneRow)
        choose("Pacific Time (-08:00)")
        assertEquals("Pacific Time (-08:00)", text(R.id.timeZoneValue))
        tap(R.id.tvRow)
        choose(app.getString(R.string.channel_game_screen))
        assertEquals("Game screen", text(R.id.tvValue))
        // One tap turns odds off without a dialog.
        tap(R.id.oddsRow)
        assertEquals("No", text(R.id.oddsValue))

        val after = coltsRow()
        // 13:00 Eastern is shown as 10:00 AM once Pacific time is chosen.
        assertEquals("10:00 AM", after.findViewById<TextView>(R.id.timeView).text.toString())
        assertEquals(View.GONE, after.findViewById<View>(R.id.channelLayout).visibility)
        assertEquals(View.GONE, after.findViewById<View>(R.id.homeScoreView).visibility)
    }

    @Test
    fun storeShareAndLegalRowsOpenTheirPages() {
        val store = "https://play.google.com/store"
        assertEquals("$store/search?q=Kansas%20City%20Football%20ad%20free&c=apps", open(R.id.noAdsRow).dataString)
        assertEquals("$store/apps/details?id=${app.packageName}", open(R.id.rateRow).dataString)
        assertEquals("$store/search?q=Kansas%20City%20Football&c=apps", open(R.id.otherAppsRow).dataString)
        // The share row's started intent wraps the send intent in EXTRA_INTENT; the !! fails if it
        // is missing.
        val share = open(R.id.shareRow).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Kansas City Football: $store/apps/details?id=${app.packageName}", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("https://example.com/privacy", open(R.id.privacyRow).dataString)
        assertEquals("https://example.com/terms", open(R.id.termsRow).dataString)
        val mail = open(R.id.feedbackRow)
        assertEquals(Intent.ACTION_SENDTO to "mailto:feedback@example.com", mail.action to mail.dataString)

        // With no app to open a link, the user is told so.
        shadowOf(app).checkActivities(true)
        tap(R.id.termsRow)
        TestSupport.waitFor { main.findViewById<TextView>(R.id.snackbar_text) != null }
        assertEquals("No app found to open this link", main.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // The app handles the failure with a message and stays open.
        assertFalse(main.isFinishing)
    }

    /** The game list's row of Colts at Jaguars. */
    private fun coltsRow(): GameView {
        TestSupport.openDrawerItem(main, R.id.drawer_games, R.id.gameList)
        val list = main.findViewById<RecyclerView>(R.id.gameList)
        // Rows are added asynchronously, so the test waits until at least one GameView exists
        // before looking for the Colts.
        TestSupport.waitFor { list.children.any { it is GameView } }
        return list.children.filterIsInstance<GameView>().first { it.findViewById<TextView>(R.id.awayNameView).text.startsWith("Colts") }
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) = main.findViewById<View>(id).performClick()

    private fun open(row: Int): Intent {
        tap(row)
        // Robolectric removes the intent from its queue as it is read, so each call returns the
        // intent its own tap started.
        return shadowOf(app).nextStartedActivity
    }

    /** Picks [label] in the selection dialog that is showing. */
    private fun choose(label: String) {
        // The dialog's list is measured and laid out by hand, 1000 wide and at most 10000 tall,
        // because a RecyclerView has no child rows until it is laid out.
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        // Every row must be a TextView, or the cast fails; first fails if no row has the label.
        list.children.first { (it as TextView).text == label }.performClick()
    }

    /** The screen restarts itself on the settings: the new one replaces it. */
    private fun restart() {
        // A saved change of this kind must have finished the activity, or there is nothing to
        // replace.
        assertTrue(main.isFinishing)
        val old = screen
        screen = Robolectric.buildActivity(MainActivity::class.java, TestSupport.awaitStarted(MainActivity::class.java)).setup()
        old.pause().stop().destroy()
        // The safe call covers the moment before the new activity has the settings list in its
        // layout.
        TestSupport.waitFor { main.findViewById<View>(R.id.settingsList)?.isShown == true }
    }
}
