/*
 * Keeps one float offset as the whole scroll state. Drags add to the offset directly. Flings and
 * snaps run an OverScroller, and computeScroll copies its position into the offset each frame.
 * When a fling ends, computeScroll starts a snap to the nearest item; when a snap ends, it selects
 * that item, and select tells the listener only when the position changes. onDraw works out the
 * visible items, their fade and the highlighted one from the offset alone.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import androidx.core.graphics.ColorUtils
import com.selterex.app.model.Settings
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A vertical picker: the items scroll past a centre slot, and the item that comes to rest there is
 * the selected one. Drag or fling to scroll, or tap an item to bring it to the centre.
 */
class WheelPicker : View {

    /**
     * Gets the item text and its index each time a scroll or tap settles on a different item;
     * setData and setSelectedItemPosition never call it.
     */
    fun interface OnItemSelectedListener {
        fun onItemSelected(picker: WheelPicker, data: Any?, position: Int)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var data: List<String> = emptyList()
    private var listener: OnItemSelectedListener? = null

    /** The position in the centre slot, which the last scroll came to rest on or was set. */
    var currentItemPosition = 0
        private set

    /**
     * 40 dp in whole pixels, e.g. 105 at density 2.625; at rest the offset is always a multiple of
     * it.
     */
    private val itemHeight = px(TypedValue.COMPLEX_UNIT_DIP, 40f).roundToInt()
    /** How far the list is scrolled: item i is centred at offset i * itemHeight. */
    private var offset = 0f
    /**
     * The offset of the last item, which bounds drags and flings; 0 for an empty or one-item list,
     * e.g. 10 items at 105 px give 945.
     */
    private val maxOffset get() = ((data.size - 1).coerceAtLeast(0) * itemHeight).toFloat()
    private val scroller = OverScroller(context)
    /**
     * True only while a snap animation runs, so computeScroll can tell a finished snap (select)
     * from a finished fling (snap next).
     */
    private var snapping = false

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = px(TypedValue.COMPLEX_UNIT_SP, 18f)
    }
    /**
     * Falls back to mid grey when the theme defines no primary text colour.
     */
    private val textColor = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary)).run {
        getColor(0, 0xFF808080.toInt()).also { recycle() }
    }
    private val selectedColor = Settings.instance.theme.color
    private val linePaint = Paint().apply { color = ColorUtils.setAlphaComponent(selectedColor, 128) }

    private fun px(unit: Int, value: Float) = TypedValue.applyDimension(unit, value, resources.displayMetrics)

    fun setData(data: List<String>) {
        this.data = data
        // Clamps the kept position to the new list and recentres on it silently, e.g. position 7
        // with a 5-item list becomes 4.
        setSelectedItemPosition(currentItemPosition)
    }

    /** Moves to [position] (kept within the items) without telling the listener. */
    fun setSelectedItemPosition(position: Int) {
        // Stops any running fling or snap first, so its next frame cannot overwrite the offset set
        // here.
        scroller.forceFinished(true)
        currentItemPosition = position.coerceIn(0, (data.size - 1).coerceAtLeast(0))
        offset = (currentItemPosition * itemHeight).toFloat()
        invalidate()
    }

    fun setOnItemSelectedListener(l: OnItemSelectedListener) {
        listener = l
    }

    /**
     * Rounds an offset to the closest item index within the list: with itemHeight 105, offset 160
     * is 1.52 and gives item 2.
     */
    private fun nearest(at: Float = offset) = (at / itemHeight).roundToInt().coerceIn(0, (data.size - 1).coerceAtLeast(0))

    private fun snapTo(position: Int) {
        // Pixels left to the target; when the item is already centred, no animation runs and it is
        // selected at once.
        val distance = position * itemHeight - offset.roundToInt()
        if (distance == 0) {
            select(position)
        } else {
            snapping = true
            scroller.startScroll(0, offset.roundToInt(), 0, distance, SNAP_MS)
            postInvalidateOnAnimation()
        }
    }

    private fun select(position: Int) {
        // An empty list has nothing to report, and settling again on the same item does not notify
        // twice.
        if (data.isEmpty() || position == currentItemPosition) return
        currentItemPosition = position
        listener?.onItemSelected(this, data[position], position)
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // A touch stops a running fling or snap, so the finger takes over at the current
            // offset.
            scroller.forceFinished(true)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // dy is positive when the finger moves up, which raises the offset and brings later
            // items to the centre; clamped to the list's ends.
            offset = (offset + dy).coerceIn(0f, maxOffset)
            invalidate()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            snapping = false
            // Velocity is negated so an upward fling raises the offset; the fling stays within
            // 0..maxOffset, and computeScroll snaps once it stops.
            scroller.fling(0, offset.roundToInt(), 0, -vy.roundToInt(), 0, 0, 0, maxOffset.roundToInt())
            postInvalidateOnAnimation()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // e.y minus half the height is the tap's distance from the centre slot, so a tap one
            // itemHeight below the centre snaps to the next item.
            snapTo(nearest(offset + e.y - height / 2f))
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (data.isEmpty()) return false
        gestures.onTouchEvent(event)
        val up = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL
        // A drag that ends without a fling or a tap settles on the nearest item.
        if (up && scroller.isFinished) snapTo(nearest())
        // Keeps a scrolling parent from taking over the vertical drag once the touch starts.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun computeScroll() {
        // Returns false when no scroll is running, so the offset is left alone between animations.
        if (!scroller.computeScrollOffset()) return
        offset = scroller.currY.toFloat()
        if (!scroller.isFinished) {
            postInvalidateOnAnimation()
        } else if (snapping) {
            snapping = false
            select(nearest())
        } else {
            // A fling stops wherever its speed runs out; this snap aligns an item and then ends in
            // the branch above.
            snapTo(nearest())
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for five item rows plus padding, e.g. 5 × 105 = 525 px, which the parent's height
        // spec can limit or override.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(itemHeight * VISIBLE_ITEMS + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val centerY = height / 2f
        val centerX = width / 2f
        // Lines above and below the centre slot.
        canvas.drawRect(0f, centerY - itemHeight / 2f - 1, width.toFloat(), centerY - itemHeight / 2f + 1, linePaint)
        canvas.drawRect(0f, centerY + itemHeight / 2f - 1, width.toFloat(), centerY + itemHeight / 2f + 1, linePaint)

        // Ascent is negative, so half their sum is negative and subtracting it moves the baseline
        // down to centre the text on y.
        val textOffset = (textPaint.descent() + textPaint.ascent()) / 2
        // Draws only the items within half the view height of the centre: offset 420, centerY
        // 262.5 and itemHeight 105 give items 1 to 7, clamped to the list.
        val first = ((offset - centerY) / itemHeight).toInt().coerceAtLeast(0)
        val last = ((offset + centerY) / itemHeight + 1).toInt().coerceAtMost(data.size - 1)
        for (i in first..last) {
            val y = centerY + i * itemHeight - offset
            // Items fade out with their distance from the centre slot.
            val distance = (abs(y - centerY) / centerY).coerceAtMost(1f)
            // The item nearest the offset takes the theme colour; alpha falls from 255 at the
            // centre to 77 at half the height or beyond, e.g. distance 0.5 gives 166.
            textPaint.color = ColorUtils.setAlphaComponent(if (i == nearest()) selectedColor else textColor,
                (255 * (1 - 0.7f * distance)).roundToInt())
            canvas.drawText(data[i], centerX, y - textOffset, textPaint)
        }
    }

    companion object {
        private const val VISIBLE_ITEMS = 5
        /**
         * Length of a snap animation in milliseconds.
         */
        private const val SNAP_MS = 200
    }
}
