package com.selterex.app.utils

/**
 * Pixel sizes for views; the same conversions as [ScreenUtils].
 */
object Dimens {

    /**
     * Rounded to the nearest pixel. Example: 3dp at density 2.625 gives 8.
     */
    fun dpToPixels(dp: Int): Int = ScreenUtils.dpToPx(dp)

    fun screenWidth(): Int = ScreenUtils.screenWidth()
}
