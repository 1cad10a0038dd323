/*
 * Fills one row of the multi-stat table from a MultiStatsItem. It hides the number cell, writes
 * the name and position with the position part shrunk and tinted, copies stat strings into the
 * text cells after the first two children, and adds a player picture badge when hidden features
 * are enabled.
 */
package com.selterex.app.ui.stats

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.selterex.app.AppConfig
import com.selterex.app.extensions.setBadge
import com.selterex.app.model.Settings
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.extensions.setForegroundColor
import com.selterex.library.base.extensions.setRelativeSize
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlinx.android.synthetic.main.view_stat_multi_item_row.view.*

class MultiStatsRowView : FrameLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    @SuppressLint("SetTextI18n")
    fun bind(item: MultiStatsItem) {
        numberCell.visibility = View.GONE
        val statItem = item.statItem
        // Two spaces separate name and position. For name "Smith" and position "QB", the text is
        // "Smith  QB".
        val nameAndPosition = statItem.name + "  " + statItem.position
        val name = SpannableString(nameAndPosition)
        // Styling starts at offset name length + 1. With "Smith  QB" that is offset 6, so the
        // second space and "QB" are drawn at 80% size.
        name.setRelativeSize(0.8f, statItem.name.length + 1)
        name.setForegroundColor(if (AppConfig.isDarkTheme()) R.color.game_record_dark else R.color.game_record_light, statItem.name.length + 1)
        nameCell.text = name
        // the first two children of the row are the number and name cells
        for (i in 0 until Math.min(layout.childCount - 2, statItem.stats.size)) {
            // Cell count is min(childCount - 2, stats size). With 6 children and 5 stats, children
            // 2 to 5 get stats 0 to 3, and stat 4 is not shown.
            val statView = layout.getChildAt(i + 2) as? TextView
            // Children that are not TextViews are skipped. Cells beyond the stat count are not
            // written.
            if (statView != null) statView.text = statItem.stats[i]
        }
        if (Settings.getInstance().showHiddenFeatures) {
            // When no picture is found for the externalId, no badge is set.
            AppConfig.getPlayerPicture(statItem.externalId)?.let { info ->
                val size = badgeSize.toInt()
                // Height is fixed at badgeSize, and width scales by the pair's second value, so a
                // factor of 1.5 gives a badge 1.5 times as wide as it is tall.
                val width = (badgeSize * info.second).toInt()
                nameCell.setBadge(info.first, width, size)
            }
        }
    }

    companion object {
        /**
         * Converted to pixels once, when the companion object loads, and shared by every row.
         */
        private val badgeSize = ScreenUtils.dp(34f)
    }
}
