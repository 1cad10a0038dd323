/*
 * Drives a one-at-a-time sequence of informational overlays: the last item shown is persisted in
 * Settings, nextItem works out which entry follows it, and showIfNeeded schedules a delayed
 * InfoView for that entry inside the activity's notification layout. After each one is shown,
 * showIfNeeded calls itself again, so the chain walks forward until the list ends or an item not
 * in the caller's checkItems comes up. The text and top offset of an item depend on whether
 * Settings has logos enabled.
 */
package com.selterex.app.model

import android.view.Gravity
import android.view.LayoutInflater

import androidx.lifecycle.lifecycleScope

import com.selterex.app.SportsApp
import com.selterex.app.ui.activities.SportsActivity
import com.selterex.app.ui.views.InfoView
import com.selterex.library.base.extensions.launchDelayed
import com.selterex.library.base.util.LocaleUtils
import com.sports.scores.football.schedule.kansas_city.chiefs.R

enum class InfoItem(val gravity: Int) {
    GameTeam(Gravity.END);

    val textRes: Int
        get() = when (this) {
            GameTeam -> if (Settings.instance.showLogos) {
                R.string.info_nux_team_logo
            } else {
                R.string.info_nux_team
            }
        }

    val topOffset: Int
        get() = when (this) {
            GameTeam -> if (Settings.instance.showLogos) 108 else 74
        }

    val sideOffset: Int
        get() = when (this) {
            GameTeam -> 32
        }

    companion object {
        private val items = listOf(GameTeam)

        /**
         * Returns the first item when nothing has been recorded, null once the last item has been
         * recorded, otherwise the successor; with the single entry GameTeam it yields GameTeam
         * until Settings stores it, then null from then on.
         */
        private val nextItem: InfoItem?
            get() {
                val infoItem = Settings.instance.infoItem
                return if (infoItem == null) {
                    items.first()
                } else if (infoItem == items.last()) {
                    null
                } else {
                    val i = items.indexOf(infoItem)
                    if (i > -1 && i < items.size - 1)
                        items[i + 1]
                    else
                        null
                }
            }

        /**
         * When the activity has no notification layout nothing is inflated and nothing is
         * recorded, so the item stays pending for a later call.
         */
        internal fun showInfo(infoItem: InfoItem, activity: SportsActivity) {
            activity.notificationLayout?.let { layout ->
                val view = LayoutInflater.from(activity).inflate(R.layout.view_info, layout, false) as InfoView
                layout.addView(view)
                view.setItem(infoItem)
                // Saving the item here is what advances nextItem for the recursive call in
                // showIfNeeded.
                Settings.instance.apply {
                    this.infoItem = infoItem
                    save()
                }
            }
        }

        /**
         * `delayMillis` is handed to `timeDelay` as given; the default is 3000.
         * Returns early when the locale is not supported.
         */
        fun showIfNeeded(checkItems: List<InfoItem>, activity: SportsActivity, delayMillis: Long = 3000L) {
            if (!LocaleUtils.instance.isSupported(SportsApp.get)) {
                return
            }
            nextItem?.let { nextItem ->
                if (checkItems.contains(nextItem)) {
                    launchDelayed(activity.lifecycleScope, timeDelay = delayMillis) {
                        showInfo(nextItem, activity)
                        // Re-evaluates nextItem after the save, moving on to the following item or
                        // stopping on null.
                        showIfNeeded(checkItems, activity, delayMillis)
                    }
                }
            }
        }
    }
}
