package com.selterex.app.ui.decorators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.AppConfig
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * The grid line of the stats and standings tables: a one-pixel line over the bottom edge of each
 * row, in the table border colour of the current theme. Rows keep their height, so the pinned
 * sticky header lines up with the rows under it.
 */
class StatsTableDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        color = ContextCompat.getColor(context,
            if (AppConfig.isDarkTheme()) R.color.standings_border_dark else R.color.standings_border_light)
    }

    /**
     * No offset is added, so the line is drawn over each row's last pixel and row heights stay
     * unchanged.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Adding translationY keeps the line on its row during animations.
            val bottom = child.bottom + child.translationY
            c.drawRect(child.left.toFloat(), bottom - 1, child.right.toFloat(), bottom, paint)
        }
    }
}
