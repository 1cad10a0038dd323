/*
 * Starts the data server with a given settings JSON, launches the app and checks the effects. It
 * checks the alert dialog's title and message, and that its neutral button starts an activity with
 * the alert's link. It also checks the flags read through AppConfig and the hidden-feature rows on
 * the settings screen. A second launch then checks that an alert with the same id is not shown
 * again. tearDown stops the server, calls resetSettings and finishes, in that order.
 */
package com.selterex.app.jobs

import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selterex.app.AppConfig
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The app's remote settings (`/app/3`), fetched while the app initialises. */
@RunWith(RobolectricTestRunner::class)
class ServerConfigTest {
    @After
    fun tearDown() {
        TestSupport.stopServer()
        TestSupport.resetSettings()
        TestSupport.finish()
    }

    @Test
    fun serverConfigShowsItsAlertOnceAndSwitchesOnHiddenFeatures() {
        TestSupport.pinClock()
        TestSupport.startServer("""{"alertInfo": {"id": "a7", "title": "Welcome back", "message": "The playoffs start soon.",
            "url": "https://example.com/playoffs"},
            "showHiddenFeatures": true, "showPlayerPics": true, "showUpgrade": true}""")
        val screen = TestSupport.launchApp()
        val main = screen.get()
        // The settings arrive asynchronously while the app initialises, so the test waits until
        // the latest dialog is an AlertDialog.
        TestSupport.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Welcome back", alert.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertEquals("The playoffs start soon.", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Idling the main looper lets the click's work run before the started activity is read.
        shadowOf(getMainLooper()).idle()
        assertEquals("https://example.com/playoffs", shadowOf(main).nextStartedActivity.dataString)

        // No update flow without the store (Play Core's real manager fails here).
        assertTrue(AppConfig.showUpgrade)
        assertNull(shadowOf(main).lastIntentSenderRequest)
        // With showPlayerPics on, a picture is available for a player id.
        assertNotNull(AppConfig.getPlayerPicture("00-0033873"))
        TestSupport.openDrawerItem(main, R.id.drawer_settings, R.id.settingsList)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.longNameRow).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.logosRow).visibility)
        screen.pause().stop().destroy()

        // The same alert is not shown again.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After two seconds of idling, the latest dialog is still the first alert object, so no
        // new dialog was shown.
        assertSame(alert, ShadowDialog.getLatestDialog())
        again.pause().stop().destroy()
    }
}
