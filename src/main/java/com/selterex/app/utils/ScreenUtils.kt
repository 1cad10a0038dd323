package com.selterex.app.utils

import com.selterex.app.SportsApp
import kotlin.math.roundToInt

/**
 * Screen metrics and dp to pixel conversions, read from the application's display metrics. The
 * other dp and width helpers (nested [Dimens], [com.selterex.app.utils.Dimens]) hand on to these.
 */
object ScreenUtils {

    /** Pixels per dp. */
    val density: Float
        get() = SportsApp.get.resources.displayMetrics.density

    fun density(): Float = density

    fun screenWidth(): Int = SportsApp.get.resources.displayMetrics.widthPixels

    /**
     * No rounding. Example: 5dp at density 2.625 is 13.125px.
     */
    fun dpToPxFloat(dp: Float): Float = dp * density

    fun dpToPxFloat(dp: Int): Float = dpToPxFloat(dp.toFloat())

    /** Rounded to the nearest pixel. */
    fun dpFloatToPx(dp: Float): Int = dpToPxFloat(dp).roundToInt()

    /**
     * Rounds after scaling. Example: 5dp at density 2.625 gives 13.
     */
    fun dpToPx(dp: Int): Int = dpFloatToPx(dp.toFloat())

    fun dp(dp: Int): Int = dpToPx(dp)

    fun dp(dp: Float): Int = dpFloatToPx(dp)

    fun dpInt(dp: Int): Int = dpToPx(dp)

    /** 0-100 percent to a 0-255 alpha component. */
    fun percentToAlpha(percent: Int): Int = (percent * 255 / 100f).roundToInt()

    /** The same conversions as static methods, for Java callers. */
    object Dimens {

        // JvmStatic lets Java call ScreenUtils.Dimens.dp(...) without INSTANCE.
        @JvmStatic
        fun dp(dp: Float): Int = ScreenUtils.dpFloatToPx(dp)

        @JvmStatic
        fun dpToPx(dp: Int): Int = ScreenUtils.dpToPx(dp)

        /** A dp dimension in whole pixels. */
        @JvmStatic
        fun dimenPx(dp: Int): Int = ScreenUtils.dpToPx(dp)

        /** A dp dimension in (fractional) pixels. */
        @JvmStatic
        fun dimenDp(dp: Int): Float = ScreenUtils.dpToPxFloat(dp)

        @JvmStatic
        fun screenWidth(): Int = ScreenUtils.screenWidth()
    }
}
