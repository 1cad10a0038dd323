/*
 * Segmented toggle in which each TextView child is a segment and one child id is the selection.
 * Setting selectedId restyles every segment. onFinishInflate wires ToggleView children to update
 * the selection on click and notify the listener, and it selects the first child at start.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.selterex.app.helpers.colorForTheme
import com.selterex.app.model.Settings
import com.selterex.app.ui.ToggleView
import com.selterex.app.utils.ScreenUtils
import com.sports.scores.football.schedule.kansas_city.chiefs.R as FlavorR

class ToggleLayout : LinearLayout {

  constructor(context: Context, attrs: AttributeSet)
      : super(context, attrs)

  /**
   * Both colours are read once at construction, so a later theme change shows only after the view
   * is rebuilt.
   */
  private val selectedColor = Settings.instance.theme.color
  private val unselectedColor = colorForTheme(this, FlavorR.color.toggle_background_dark, FlavorR.color.toggle_background_light)

  private val selectedAlpha = 50
  private val unselectedAlpha = 25

  private var selectionListener: SelectionListener? = null
  @IdRes
  var selectedId: Int = 0
    set(@IdRes selectedId) {
      field = selectedId
      updateButtonStyles()
    }

  /*===================================================================*/
  // UI
  /*===================================================================*/

  private fun updateButtonStyles() {
    (0 until childCount).mapNotNull { (getChildAt(it) as? TextView)?.to(it) }.forEach {
      // The index is the child's position in the layout: the first child gets the left drawable,
      // the last gets the right drawable, and middle ones get a flat colour; with a single child,
      // only the left branch runs.
      val color = if (selectedId == it.first.id) selectedColor else unselectedColor
      val alpha = ScreenUtils.percentToAlpha(if (selectedId == it.first.id) selectedAlpha else unselectedAlpha)
      if (it.second == 0) {
        val drawable = ContextCompat.getDrawable(context, FlavorR.drawable.background_toggle_left)
        // MULTIPLY tints the drawable by the chosen colour.
        drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        drawable?.alpha = alpha
        it.first.background = drawable
      } else if (it.second == childCount - 1) {
        val drawable = ContextCompat.getDrawable(context, FlavorR.drawable.background_toggle_right)
        drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        drawable?.alpha = alpha
        it.first.background = drawable
      } else {
        val newColor = ColorUtils.setAlphaComponent(color, alpha)
        it.first.setBackgroundColor(newColor)
      }
    }
  }

  /*===================================================================*/
  // Data
  /*===================================================================*/

  fun setSelection(id: Int, listener: SelectionListener) {
    selectionListener = listener
    // The listener is stored before the id so later clicks reach it; this call does not invoke the
    // listener itself.
    selectedId = id
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    val backgroundColor = Settings.instance.theme.colorWithAlpha(unselectedAlpha)

    for (i in 0 until childCount) {
      if (getChildAt(i) is ToggleView) {
        // The selection is set first, so the styles are already updated when the listener runs.
        getChildAt(i).setOnClickListener { view ->
          selectedId = view.id
          selectionListener?.onSelected(view as ToggleView)
        }
      } else {
        getChildAt(i).setBackgroundColor(backgroundColor)
      }
    }

    // Starts on the first child's id, or 0 when there are no children; this restyles the segments
    // but does not notify any listener.
    selectedId = getChildAt(0)?.id ?: 0
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
      : super(context, attrs, defStyleAttr)
}
