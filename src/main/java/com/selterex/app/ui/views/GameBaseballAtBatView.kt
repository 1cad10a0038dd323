/*
 * Fills a three-row table with the current pitcher, batter and on-deck hitter from a
 * BaseballPlaysStatus. Each row's text view is reached through findCachedView's lazily built id
 * map. A present player's atPlateLine receives a grey chosen between dark and light theme
 * variants, and an absent player shows " -".
 */
package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TableLayout
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R as AppR
import com.selterex.app.extensions.pickThemeColor
import com.selterex.app.extensions.setTextOrDefault
import com.selterex.library.base.model.baseball.BaseballPlaysStatus
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class GameBaseballAtBatView : TableLayout {

    /**
     * Computed once at construction and reused for every bind.
     */
    private val greyTextColor = pickThemeColor(
        this, R.color.table_row_text_grey_dark, R.color.table_row_text_grey_light)
    private var viewCache: HashMap<Int, View>? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun bindStatus(status: BaseballPlaysStatus) {
        (findCachedView(AppR.id.pitcherView) as AppCompatTextView).setTextOrDefault(
            status.pitcher?.atPlateLine(greyTextColor) ?: " -")
        (findCachedView(AppR.id.batterView) as AppCompatTextView).setTextOrDefault(
            status.batter?.atPlateLine(greyTextColor) ?: " -")
        (findCachedView(AppR.id.ondeckView) as AppCompatTextView).setTextOrDefault(
            status.onDeck?.atPlateLine(greyTextColor) ?: " -")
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
