/*
 * Base activity that sets up the window, the status bar tint and the light or dark theme before
 * inflating the layout named by layoutResourceId, and makes Up simply finish.
 */
package com.selterex.app.ui.activities

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.selterex.app.AppConfig
import com.selterex.app.model.Settings
import com.selterex.app.utils.AlarmIconProvider
import com.sports.scores.football.schedule.kansas_city.chiefs.R

abstract class SportsActivity : BaseActivity() {

    protected abstract val layoutResourceId: Int
    abstract val notificationLayout: CoordinatorLayout?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (AlarmIconProvider.ThemeColorPicker.canTintStatusBar()) {
            // Translucent status has to be cleared and system bar backgrounds drawn for
            // statusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Settings.getInstance().theme.colorWithAlpha(90)
        }

        setTheme(if (AppConfig.isDarkTheme()) R.style.theme_main_dark else R.style.theme_main_light)
        setContentView(layoutResourceId)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
