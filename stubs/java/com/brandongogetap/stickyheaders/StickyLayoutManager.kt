// Stand-in for StickyLayoutManager of the sticky-headers list library
// (com.brandongogetap.stickyheaders), which no registry here serves. Written from the app's callers.
package com.brandongogetap.stickyheaders

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

/**
 * A vertical list whose current section header stays pinned at the top. The header is the nearest
 * [StickyHeader] in [handler]'s data at or above the first visible row. A copy of it, bound
 * through the list's own adapter, is drawn over the rows and pushed up by the next header; a tap
 * on the copy clicks the copy, not the row underneath.
 */
open class StickyLayoutManager(context: Context?, private val handler: StickyHeaderHandler) :
    LinearLayoutManager(context) {

    private var list: RecyclerView? = null
    private var holder: RecyclerView.ViewHolder? = null
    private var headerPosition = RecyclerView.NO_POSITION
    private var headerTop = 0
    private var downOnHeader = false

    private val pinned: View?
        get() = holder?.itemView?.takeIf { headerPosition != RecyclerView.NO_POSITION }

    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val view = pinned ?: return
            c.save()
            c.translate(parent.paddingLeft.toFloat(), headerTop.toFloat())
            view.draw(c)
            c.restore()
        }
    }

    private val taps = object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            val view = pinned
            val x = e.x - rv.paddingLeft
            val y = e.y - headerTop
            val inside = view != null && x >= 0 && x < view.width && y >= 0 && y < view.height
            if (e.actionMasked == MotionEvent.ACTION_DOWN) downOnHeader = inside
            // Only a tap that starts and ends on the copy while the list stands still; drags scroll.
            if (view == null || !inside || !downOnHeader || e.actionMasked != MotionEvent.ACTION_UP ||
                rv.scrollState != RecyclerView.SCROLL_STATE_IDLE) return false
            click(view, x, y)
            return true
        }
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        list = view
        view.addItemDecoration(decoration)
        view.addOnItemTouchListener(taps)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        view.removeItemDecoration(decoration)
        view.removeOnItemTouchListener(taps)
        list = null
    }

    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        super.onAdapterChanged(oldAdapter, newAdapter)
        holder = null
        headerPosition = RecyclerView.NO_POSITION
    }

    override fun onLayoutCompleted(state: RecyclerView.State) {
        super.onLayoutCompleted(state)
        // The data may have changed: bind the header again.
        updateHeader(true)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        updateHeader(false)
        return scrolled
    }

    private fun updateHeader(rebind: Boolean) {
        val rv = list ?: return
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
        val first = findFirstVisibleItemPosition()
        val firstView = findViewByPosition(first)
        if (adapter == null || firstView == null) {
            headerPosition = RecyclerView.NO_POSITION
            return
        }
        val data = handler.getAdapterData()
        var position = minOf(first, data.size - 1, adapter.itemCount - 1)
        while (position >= 0 && data[position] !is StickyHeader) position--
        // A header that is itself the first row and still whole needs no copy.
        if (position < 0 || (position == first && getDecoratedTop(firstView) >= paddingTop)) {
            headerPosition = RecyclerView.NO_POSITION
            return
        }
        val type = adapter.getItemViewType(position)
        val headerHolder = holder?.takeIf { it.itemViewType == type } ?: adapter.createViewHolder(rv, type)
        if (headerHolder !== holder || rebind || position != headerPosition) {
            holder = headerHolder
            adapter.bindViewHolder(headerHolder, position)
            measure(headerHolder.itemView, rv.width - rv.paddingLeft - rv.paddingRight)
        }
        headerPosition = position
        // The next header pushes the copy up as it arrives.
        val height = headerHolder.itemView.height
        headerTop = paddingTop
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val childPosition = getPosition(child)
            if (childPosition > position && childPosition < data.size && data[childPosition] is StickyHeader) {
                headerTop = minOf(headerTop, getDecoratedTop(child) - height)
            }
        }
    }

    private fun measure(view: View, width: Int) {
        val height = view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            ViewGroup.getChildMeasureSpec(unspecified, 0, height)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /** Clicks the innermost clickable view of the copy under (x, y). */
    private fun click(view: View, x: Float, y: Float): Boolean {
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(i)
                if (child.visibility == View.VISIBLE && x >= child.left && x < child.right &&
                    y >= child.top && y < child.bottom && click(child, x - child.left, y - child.top)) return true
            }
        }
        return view.isClickable && view.performClick()
    }
}
