/*
 * Binds one row of a single-stat table: a number cell, one chosen stat value and a label for a
 * player or a team. All three public binders go through bindLabel. bind numbers the row by adapter
 * position, bindTopStat uses the stat's own rank, and bindClickable also opens the stat detail
 * screen on tap.
 */
package com.selterex.app.ui.stats

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.selterex.app.extensions.setEndDrawable
import com.selterex.app.extensions.setLogoDrawable
import com.selterex.app.extensions.setOnClickListenerWithDelay
import com.selterex.app.extensions.themedColor
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.StatDetailActivity
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.model.stats.StatRow
import com.selterex.library.base.model.stats.TopStat
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlinx.android.synthetic.main.view_single_stat_row.view.*

class SingleStatRowView : LinearLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    // Pixel size of the label logos, computed once per view.
    private val logoSize = ScreenUtils.dpInt(14)

    private fun bindLabel(statRow: StatRow) {
        val player = statRow.player
        if (player != null) {
            // The player label gets a grey that themedColor picks from the dark or light variant.
            labelCell.text = player.labelForTable(themedColor(R.color.table_row_text_grey_dark, R.color.table_row_text_grey_light))
            if (Settings.getInstance().showLogos) {
                // The team logo goes at the start edge. A player without a team passes null, which
                // clears any start drawable left from a recycled row.
                labelCell.setCompoundDrawables(player.team?.logoSized(context, logoSize), null, null, null)
            }
        } else {
            // The team is only used when there is no player. If both are null, the label keeps
            // whatever text it had before.
            val team = statRow.team
            team?.let {
                labelCell.text = it.name
                if (Settings.getInstance().showLogos) {
                    labelCell.setLogoDrawable(it.logoSized(context, logoSize), true)
                }
                // Unlike the logo, the favourite marker is set regardless of the logo setting.
                // Passing null removes a marker left from an earlier binding.
                labelCell.setEndDrawable(if (it.isFavorite) AppCompatResources.getDrawable(context, R.drawable.favorite_list) else null, true)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(row: StatRow, statIndex: Int, position: Int) {
        // position is the adapter position, so in a table with a leading header the first data row
        // shows "1.".
        numberCell.text = "$position."
        // When values is null, the stat cell is blank.
        statCell.text = row.values?.get(statIndex) ?: ""
        bindLabel(row)
    }

    @SuppressLint("SetTextI18n")
    fun bindTopStat(topStat: TopStat) {
        // Shows the rank without the trailing dot that bind adds.
        numberCell.text = topStat.rank.toString()
        statCell.text = topStat.row.values?.get(topStat.statIndex) ?: ""
        bindLabel(topStat.row)
    }

    fun bindClickable(isPlayers: Boolean, topStat: TopStat, category: String) {
        bindTopStat(topStat)
        // Each binding replaces the previous listener. The tap opens the detail screen for this
        // top stat's statIndex in the given category and mode.
        setOnClickListenerWithDelay(View.OnClickListener {
            StatDetailActivity.start(isPlayers, category, topStat.statIndex, context)
        })
    }
}
