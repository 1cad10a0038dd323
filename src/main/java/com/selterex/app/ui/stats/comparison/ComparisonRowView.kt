/*
 * Binds one ComparisonRow into the views of its layout: the label in the center, the away value on
 * the left, the home value on the right, a triangle on the side the advantage flag points to, and
 * an optional pair of bars sized by layout weights. Child views are found once per id and then
 * kept in viewCache, so a recycled row bound again skips the view lookups. Both text colors are
 * resolved once at construction, and each bindRow call only chooses between them.
 */
package com.selterex.app.ui.stats.comparison

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R as AppR
import com.selterex.app.extensions.themeColor
import com.selterex.library.base.model.ComparisonRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/** Row showing a stat label between the away and home values, with optional percentage bars. */
class ComparisonRowView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Created on the first lookup and null until then; it maps view ids to the child views already
     * found.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Resolved once from the theme; bindRow uses it for rows that are not secondary.
     */
    private val primaryTextColor = themeColor(this,
            R.color.table_row_text_dark,
            R.color.table_row_text_light
    )

    private val secondaryTextColor = themeColor(this,
            R.color.table_row_text_grey_dark,
            R.color.table_row_text_grey_light
    )

    fun bindRow(row: ComparisonRow) {
        findCachedViewById<AppCompatTextView>(AppR.id.centerTextView).text = row.label.orEmpty()

        val values = row.values
        // A missing value on either side is shown as "-".
        findCachedViewById<AppCompatTextView>(AppR.id.leftTextView)
                .text = values?.away ?: "-"

        findCachedViewById<AppCompatTextView>(AppR.id.rightTextView)
                .text = values?.home ?: "-"

        // homeAdvantage is nullable: false shows only the left triangle, true shows only the right
        // one, and null hides both.
        findCachedViewById<AppCompatImageView>(AppR.id.leftTriangleImage)
                .visibility = if (row.homeAdvantage == false) View.VISIBLE else View.GONE

        findCachedViewById<AppCompatImageView>(AppR.id.rightTriangleImage)
                .visibility = if (row.homeAdvantage == true) View.VISIBLE else View.GONE

        row.percents?.let { percents ->
            findCachedViewById<View>(AppR.id.borderLeft).let { bar ->
                val barParams = bar.layoutParams as LinearLayout.LayoutParams
                // The bar and its spacer get weights that add up to 1, e.g. away 0.75 gives the
                // bar 0.75 and the spacer 0.25, so the away value is read as a fraction.
                barParams.weight = percents.away.toFloat()
                // Setting layoutParams again requests a new layout, so the changed weight takes
                // effect.
                bar.layoutParams = barParams
            }

            findCachedViewById<View>(AppR.id.spaceLeft).let { spacer ->
                val spacerParams = spacer.layoutParams as LinearLayout.LayoutParams
                spacerParams.weight = 1f - percents.away.toFloat()
                spacer.layoutParams = spacerParams
            }

            findCachedViewById<View>(AppR.id.borderRight).let { bar ->
                val barParams = bar.layoutParams as LinearLayout.LayoutParams
                barParams.weight = percents.home.toFloat()
                bar.layoutParams = barParams
            }

            findCachedViewById<View>(AppR.id.spaceRight).let { spacer ->
                val spacerParams = spacer.layoutParams as LinearLayout.LayoutParams
                // The home side mirrors the away side: 0.4 gives the bar 0.4 and the spacer 0.6.
                spacerParams.weight = 1f - percents.home.toFloat()
                spacer.layoutParams = spacerParams
            }

            findCachedViewById<LinearLayout>(AppR.id.borderLayout).visibility = View.VISIBLE
        } ?: run {
            // INVISIBLE rather than GONE keeps the bar area's space, so rows with and without bars
            // keep the same layout.
            findCachedViewById<LinearLayout>(AppR.id.borderLayout)
                    .visibility = View.INVISIBLE
        }

        // Secondary rows draw their label in the grey color.
        findCachedViewById<AppCompatTextView>(AppR.id.centerTextView)
                .apply {
                    setTextColor(
                            if (row.isSecondaryRow) {
                                secondaryTextColor
                            } else {
                                primaryTextColor
                            }
                    )
                }
    }

    /** Looks up a child view once and keeps it by id for later calls. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedViewById(@IdRes viewId: Int): T {
        // Creates the cache on the first call and reuses it after that.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[viewId]
        // Only a missing entry triggers findViewById, so a lookup that found nothing is tried
        // again on the next call.
        if (view == null) {
            view = findViewById(viewId)
            cache[viewId] = view
        }
        return view as T
    }
}
