/*
 * Base of the app's activities. While resumed, an activity stores itself in
 * SportsApp.get.sportsActivity if it is a SportsActivity, and clears that field on pause. It also
 * runs app initialization, after which the splash screen moves on. It shows a server alert in a
 * dialog at most once per id.
 */
package com.selterex.app.ui.activities

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selterex.app.SportsApp
import com.selterex.app.global.Initialization
import com.selterex.app.prefs.AppPrefs
import com.selterex.library.base.model.AlertInfo
import com.sports.scores.football.schedule.kansas_city.chiefs.R

open class BaseActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        // A resumed activity that is not a SportsActivity sets the field to null, so the field
        // never keeps an activity that has since paused.
        SportsApp.get.sportsActivity = this as? SportsActivity
    }

    override fun onPause() {
        // Clears the field only while it still refers to this activity, so a value set by another
        // activity is kept.
        if (SportsApp.get.sportsActivity === this) {
            SportsApp.get.sportsActivity = null
        }
        super.onPause()
    }

    /**
     * Loads the season and the app's settings, reporting progress to [listener]; the splash then
     * goes on to the main screen.
     */
    suspend fun initializeApp(listener: Initialization.ProgressListener) {
        Initialization.initialize(true, listener)
        if (this is SplashActivity) {
            // afterInitialization is posted to the UI thread rather than called directly from this
            // suspend function.
            runOnUiThread { afterInitialization() }
        }
    }

    /** Shows the server's message in a dialog, once per message id. */
    fun showAlert(info: AlertInfo) {
        // Only the last id is kept. So with alerts A, then B, then A again, the second A is shown
        // again.
        if (isFinishing || AppPrefs.alertId == info.id) return
        AppPrefs.alertId = info.id
        val builder = AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(info.title)
            .setMessage(info.message)
            .setPositiveButton(android.R.string.ok, null)
        // The button that opens the link is added only when the alert carries a url.
        info.url?.let { url ->
            builder.setNeutralButton(R.string.alert_open) { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        builder.show()
    }
}
