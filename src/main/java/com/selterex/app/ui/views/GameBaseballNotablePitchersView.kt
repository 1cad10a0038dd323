/*
 * Shows the winning, losing and saving pitchers of a baseball game as table rows, each with a stat
 * line built using a theme-dependent grey. The winner row is always made visible. The loser and
 * save rows appear only when that pitcher is given and are collapsed with GONE otherwise, so a
 * reused view never keeps rows from an earlier game. Row and text views are reached through
 * findCachedView, which searches the view tree once per id.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import com.selterex.app.R as AppR
import com.selterex.app.extensions.pickThemeColor
import com.selterex.library.base.model.baseball.Pitcher
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class GameBaseballNotablePitchersView : TableLayout {

    private val greyTextColor = pickThemeColor(
        this, R.color.table_row_text_grey_dark, R.color.table_row_text_grey_light)
    private var viewCache: HashMap<Int, View>? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * winningPitcher is required, while the losing and saving pitchers may be null.
     */
    fun bindPitchers(winningPitcher: Pitcher, losingPitcher: Pitcher?, savingPitcher: Pitcher?) {
        // Sets visibility explicitly, since a layout or earlier bind could have hidden this row.
        findCachedView(AppR.id.winnerRow).visibility = View.VISIBLE
        (findCachedView(AppR.id.winnerView) as TextView).text = winningPitcher.statLine(greyTextColor)
        if (losingPitcher != null) {
            findCachedView(AppR.id.loserRow).visibility = View.VISIBLE
            (findCachedView(AppR.id.loserView) as TextView).text = losingPitcher.statLine(greyTextColor)
        } else {
            findCachedView(AppR.id.loserRow).visibility = View.GONE
        }
        if (savingPitcher != null) {
            findCachedView(AppR.id.saveRow).visibility = View.VISIBLE
            (findCachedView(AppR.id.saverView) as TextView).text = savingPitcher.statLine(greyTextColor)
        } else {
            findCachedView(AppR.id.saveRow).visibility = View.GONE
        }
    }

    // Looks up a child view by id once and caches it.
    fun findCachedView(resId: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // Keyed by resource id. A null lookup result is stored but reads back as null, so that id
        // is searched again on the next call.
        val cachedView = viewCache!![resId]
        return if (cachedView != null) {
            cachedView
        } else {
            val foundView = findViewById<View>(resId)
            viewCache!![resId] = foundView
            foundView
        }
    }
}
