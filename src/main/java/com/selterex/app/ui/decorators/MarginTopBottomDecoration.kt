package com.selterex.app.ui.decorators

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing in pixels: [top] above the first row only (the list's top margin) and [bottom] below
 * every row, so rows are [bottom] apart.
 */
class MarginTopBottomDecoration(private val top: Int, private val bottom: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A row the adapter no longer knows reports NO_POSITION, so it gets no top margin.
        val first = parent.getChildAdapterPosition(view) == 0
        outRect.set(0, if (first) top else 0, 0, bottom)
    }
}
