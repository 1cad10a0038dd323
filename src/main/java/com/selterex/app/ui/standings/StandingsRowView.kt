/*
 * Binds one standings data row: rank and team label, one text cell per value from child 2 on, an
 * optional logo and favorite icon beside the label, a background chosen from highlight and rank,
 * and a click listener for the team. Cells beyond the current values are removed, and each bind
 * sets every one of these parts again. A recycled view therefore keeps nothing from the row it
 * showed before.
 */
package com.selterex.app.ui.standings

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.extensions.inflateInto
import com.selterex.app.extensions.themedColor
import com.selterex.app.model.Settings
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.model.StandingsRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import com.selterex.app.R as AppR

class StandingsRowView : LinearLayout {

    /**
     * Both colors are resolved once, at construction, by themedColor from a dark and a light
     * resource.
     */
    private val playoffColor: Int = themedColor(R.color.playoff_background_dark, R.color.playoff_background_light)
    private val highlightColor: Int = themedColor(R.color.blue_highlight_background_dark, R.color.blue_highlight_background_light)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Reuses the child at position col when it is a TextView; otherwise inflates a standings cell
     * through inflateInto.
     */
    private fun getOrCreateCell(col: Int): TextView {
        return getChildAt(col) as? TextView ?:
        LayoutInflater.from(context).inflateInto(R.layout.view_standings_cell, this) as TextView
    }

    private val logoSize = ScreenUtils.dpToPx(15)
    private val favoriteIconSize = ScreenUtils.dpToPx(14)
    /**
     * The first two children are kept as the fixed cells; values start at child 2.
     */
    private val firstValueColumn = 2

    fun bindRow(row: StandingsRow, hasRanks: Boolean, highlight: Boolean) {
        // A null rank counts as 0, which shows no rank text and gives no playoff background.
        val rank = row.rank ?: 0
        findViewById<AppCompatTextView>(AppR.id.labelCell).text = row.team?.nameModified ?:""
        // A rank of 3 shows as "3."; zero or negative shows nothing.
        findViewById<AppCompatTextView>(AppR.id.rankCell).text = if (rank > 0) "${row.rank}." else ""
        val values = row.values ?: emptyList()
        for (i in values.indices) {
            getOrCreateCell(i + firstValueColumn).text = values[i]
        }
        // Example: three values fill children 2..4; if a previous bind left seven children, the
        // two at index 5 and 6 are removed.
        if (childCount > values.size + firstValueColumn) {
            removeViews(values.size + firstValueColumn, childCount - (values.size + firstValueColumn))
        }

        val logo = if (Settings.getInstance().showLogos) row.team?.logo(context) else null
        val favoriteIcon = if (row.team?.isFavorite == true) AppCompatResources.getDrawable(context, R.drawable.favorite_selected) else null
        // setCompoundDrawables draws each drawable at its own bounds, so they are set here to 15
        // dp and 14 dp squares; without bounds they would draw at zero size.
        logo?.bounds = Rect(0, 0, logoSize, logoSize)
        favoriteIcon?.bounds = Rect(0, 0, favoriteIconSize, favoriteIconSize)
        // The logo goes on the left and the favorite icon on the right; passing null clears one
        // left by a previous bind.
        findViewById<AppCompatTextView>(AppR.id.labelCell).setCompoundDrawables(
            logo,
            null,
            favoriteIcon,
            null
        )
        // Highlight wins over rank. Otherwise any rank above 0 gets the playoff color, and every
        // other row is made transparent, so no old color survives recycling.
        if (highlight) {
            setBackgroundColor(highlightColor)
        } else {
            if (rank > 0) {
                setBackgroundColor(playoffColor)
            } else {
                setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // Rows without a team clear the listener, so a recycled view does not keep the previous
        // team's click handling.
        row.team?.let {
            setOnClickListener(TeamClickListener(it, this))
        } ?: run {
            setOnClickListener(null)
        }

        findViewById<AppCompatTextView>(AppR.id.rankCell).visibility = if (hasRanks) View.VISIBLE else View.GONE
    }
}
