package com.selterex.app.ui.decorators

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.AppConfig
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * A one-pixel line under every row, drawn in the gap that the decoration adds below it. The colour
 * is a resource, resolved when the list is first drawn; by default the game list's border colour
 * for the current theme.
 */
class BottomBorderDecoration(
    @ColorRes private val color: Int =
        if (AppConfig.isDarkTheme()) R.color.game_border_bottom_dark else R.color.game_border_bottom_light
) : RecyclerView.ItemDecoration() {

    private var paint: Paint? = null

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The one pixel added below each row is the gap onDraw paints, so the line never covers
        // the row itself.
        outRect.set(0, 0, 0, 1)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Built on first draw because the colour lookup needs a context, which only the
        // RecyclerView supplies here.
        val paint = paint ?: Paint().apply { color = ContextCompat.getColor(parent.context, this@BottomBorderDecoration.color) }
            .also { paint = it }
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Adding translationY keeps the line with its row while animations move it.
            val bottom = child.bottom + child.translationY
            c.drawRect(child.left.toFloat(), bottom, child.right.toFloat(), bottom + 1, paint)
        }
    }
}
