/*
 * Adds a navigation strip centred on the screen, a filter icon and a drawable after the title to
 * the base toolbar. onFinishInflate expands a ViewStub into the strip and sets its width from the
 * screen width once laid out. Every onLayout then shifts the strip so its centre meets the
 * screen's centre. The updateFor methods fill it in for each screen, and reset clears it after the
 * base reset.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R
import com.selterex.app.SportsApp
import com.selterex.app.helpers.whenLaidOut
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.utils.ScreenUtils
import com.sports.scores.football.schedule.kansas_city.chiefs.R as FlavorR

class SportsMainToolbar : SportsToolbar {

  private lateinit var toolbarNavLayout: FrameLayout
  private val location = IntArray(2)
  private var titleTextView: TextView? = null
  /**
   * Resolved once at construction through the base activity getter; when it is null, the filter
   * icon clicks do nothing.
   */
  private val mainActivity = activity as? MainActivity

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet)
      : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyle: Int)
      : super(context, attrs, defStyle)

  private fun setRightDrawable(drawable: Drawable?) {
    // The title TextView is found lazily by matching its text to the current title, and then
    // cached; if no child matches, the search is tried again on the next call.
    if (titleTextView == null) {
      (0 until childCount)
          .mapNotNull { getChildAt(it) as? TextView }
          .firstOrNull { it.text == title }
          .let {
            it?.compoundDrawablePadding = ScreenUtils.dp(6)
            titleTextView = it
          }
    }
    titleTextView?.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // Sets the lateinit strip, which onLayout, reset and updateForGameList all read, so they rely
    // on this view having been inflated.
    toolbarNavLayout = findViewById<ViewStub>(R.id.toolbarNavStub).inflate() as FrameLayout

    whenLaidOut {
      // Below density 2 the larger margin is used; for example, a 1080 px screen with dpToPx(44) =
      // 132 gives a width of 1080 - 264 = 816 px.
      val offset = if (ScreenUtils.density() < 2) NAV_VIEW_MARGINS_SHITTY_PHONE else NAV_VIEW_MARGINS
      val width = (ScreenUtils.screenWidth() - (2 * ScreenUtils.dpToPx(offset))).toInt()
      toolbarNavLayout.layoutParams.width = width
      requestLayout()
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)

    // Shift the nav layout so that it stays centered on the screen
    toolbarNavLayout.getLocationOnScreen(location)
    val currentTranslation = toolbarNavLayout.translationX
    val centeredTranslation = -location[0] + (ScreenUtils.screenWidth() / 2)
    // The correction is added to the existing translation, so repeated passes settle: with a 1080
    // px screen, an 816 px strip and its left edge at 200, the shift is 540 - 200 - 408 = -68,
    // which puts the edge at 132, and later passes add 0.
    toolbarNavLayout.translationX = currentTranslation + (centeredTranslation - (toolbarNavLayout.width / 2))
  }

  override fun reset() {
    super.reset()

    setRightDrawable(null)
    toolbarNavLayout.visibility = GONE
    setOnClickListener(null)
  }

  fun updateForDraftList(title: CharSequence) {
    findViewById<AppCompatTextView>(R.id.toolbarNavText).text = title

    findViewById<AppCompatImageView>(R.id.toolbarFilterIcon).setOnClickListener {
      mainActivity?.onDraftFilterClick()
    }
    findViewById<AppCompatImageView>(R.id.toolbarFilterIcon).visibility = VISIBLE
  }

  fun updateForGameList(title: CharSequence, hideNav: Boolean) {
    // Both arrows follow hideNav, so they are always shown or hidden together.
    findViewById<AppCompatImageView>(R.id.toolbarNavPrevious).visibility = if (hideNav) GONE else VISIBLE
    findViewById<AppCompatImageView>(R.id.toolbarNavNext).visibility = if (!hideNav) VISIBLE else GONE
    findViewById<AppCompatTextView>(R.id.toolbarNavText).text = title
    findViewById<AppCompatImageView>(R.id.toolbarFilterIcon).setOnClickListener {
      mainActivity?.onGameFilterClick()
    }
    findViewById<AppCompatImageView>(R.id.toolbarFilterIcon).visibility = VISIBLE
    toolbarNavLayout.visibility = VISIBLE
  }

  fun updateForStats() {
    val drawable = AppCompatResources.getDrawable(SportsApp.appContext(), FlavorR.drawable.title_chevron_down)
    setRightDrawable(drawable)
  }

  companion object {
    private const val TAG = "SportsToolbar"
    private const val NAV_VIEW_MARGINS = 44
    private const val NAV_VIEW_MARGINS_SHITTY_PHONE = 60
  }
}
