/*
 * Fixed label column of a stats row that shows a player's table label and hides the number cell,
 * in the same way for player rows and stat rows.
 */
package com.selterex.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R as AppR
import com.selterex.app.extensions.themedColor
import com.selterex.library.base.model.PlayerStatRow
import com.selterex.library.base.model.stats.StatRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class StatsScrollingLabelRowView: LinearLayout
{
    // Resolved once at construction from themedColor with dark and light grey resources, then
    // passed to labelForTable on every bind.
    private val greyTextColor = themedColor(this, R.color.table_row_text_grey_dark,
        R.color.table_row_text_grey_light)

    // Read-only access to the same grey for callers outside the view.
    val greyColor: Int get() = greyTextColor

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    fun bindPlayerRow(row: PlayerStatRow)
    {
        // A row without a player gets an empty label.
        findViewById<AppCompatTextView>(AppR.id.labelCell).text = row.player?.labelForTable(greyTextColor) ?: ""
        findViewById<AppCompatTextView>(AppR.id.numberCell).visibility = View.GONE
    }

    fun bindStatRow(row: StatRow)
    {
        findViewById<AppCompatTextView>(AppR.id.labelCell).text = row.player?.labelForTable(greyTextColor) ?: ""
        findViewById<AppCompatTextView>(AppR.id.numberCell).visibility = View.GONE
    }
}
