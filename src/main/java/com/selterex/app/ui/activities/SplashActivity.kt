/*
 * Shows a splash screen with a tinted icon and an optional title above the tagline, cancels
 * notifications, then either runs initializeApp on a background coroutine or goes straight to
 * MainActivity. afterInitialization starts MainActivity and finishes this activity, so Back does
 * not return here. Progress messages arrive through the ProgressListener callback.
 */
package com.selterex.app.ui.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.selterex.app.AppConfig
import com.selterex.app.global.Initialization
import com.selterex.app.notification.PushNotificationManager
import com.selterex.library.base.coroutines.CoroutineDispatchers
import com.selterex.library.base.extensions.isSeasonOver
import com.selterex.library.base.extensions.setFontFamily
import com.selterex.library.base.extensions.setRelativeSize
import com.selterex.library.base.repository.AppRepo
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity(), Initialization.ProgressListener {

    /**
     * True when isSeasonOver reports so for the last gameday status code with the argument 75, or
     * when the app is offline; either one is enough to run initialization.
     */
    private val shouldInitialize: Boolean
        get() = isSeasonOver(AppRepo.getLastGamedayStatusCode(), 75) || AppConfig.isOffline

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val drawable = AppCompatResources.getDrawable(this, R.drawable.icon)
        val primaryColor = ContextCompat.getColor(this, R.color.ic_launcher_foreground)
        (findViewById<AppCompatTextView>(R.id.splashTagLineView)).setTextColor(primaryColor)
        (findViewById<AppCompatTextView>(R.id.splashTagLineView)).setTextColor(primaryColor)
        // SRC_IN paints the icon in primaryColor while keeping its own alpha shape; the icon then
        // sits above the text as the top compound drawable.
        drawable?.colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
        (findViewById<AppCompatTextView>(R.id.splashTagLineView)).setCompoundDrawablesWithIntrinsicBounds(
            null,
            drawable,
            null,
            null
        )

        if (!AppConfig.emptyText.isBlank()) {
            val title = AppConfig.emptyText
            // Title and tagline share one view on two lines, but the font and 1.3x size spans
            // cover only [0, title.length): for a 3-character title, characters 0 to 2 are styled
            // and the newline and tagline keep the defaults.
            val titlePlusTagline: Spannable =
                SpannableString(title + "\n" + getString(R.string.splash_tagline))
            setFontFamily(titlePlusTagline, "sans-serif", 0, title.length)
            setRelativeSize(titlePlusTagline, 1.3f, 0, title.length)
            (findViewById<AppCompatTextView>(R.id.splashTagLineView)).setLineSpacing(0f, 1.25f)
            (findViewById<AppCompatTextView>(R.id.splashTagLineView)).text = titlePlusTagline
        }

        PushNotificationManager.cancelAll()

        if (shouldInitialize) {
            lifecycleScope.launch(CoroutineDispatchers.background()) {
                initializeApp(this@SplashActivity)
            }
        } else {
            afterInitialization()
        }
    }

    fun afterInitialization() {
        startActivity(mainActivityIntent)
        finish()
    }

    private val mainActivityIntent: Intent
        get() {
            // Builds a fresh intent instead of forwarding this one, copying only a non-empty
            // action and the "gid" extra; a gid that is present is read as an int, with -1 as the
            // default.
            val intent = Intent(this, MainActivity::class.java)
            val startIntent = this.intent
            val action = startIntent.action
            if (!TextUtils.isEmpty(action)) {
                intent.action = action
            }
            if (this.intent.hasExtra("gid")) {
                intent.putExtra("gid", this.intent.getIntExtra("gid", -1))
            }
            return intent
        }

    override fun onProgressUpdated(message: String) {
        // The listener can be called from the background initialization, so the view update is
        // posted to the UI thread, the only thread allowed to touch views.
        runOnUiThread {
            // the status view may be missing from the layout
            if (findViewById<AppCompatTextView?>(R.id.splashStatusView) != null) {
                (findViewById<AppCompatTextView>(R.id.splashStatusView)).text = message
                (findViewById<AppCompatTextView>(R.id.splashStatusView)).visibility = View.VISIBLE
            }
        }
    }
}
