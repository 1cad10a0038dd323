package com.selterex.app.ui.views.ad

import android.content.Context
import android.util.AttributeSet
import com.selterex.app.ads.NativeAdManager

/**
 * The bottom slot of the game list. With an [adManager] it waits: the list shows natives, and
 * only when none load does the manager call [showBanner].
 */
class BannerNativeAdView : BannerAdView {

    var adManager: NativeAdManager? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFirstResume() {
        // With a manager, the banner waits for showBanner. Without one, this acts as a plain
        // banner slot.
        if (adManager == null) loadBanner()
    }

    /** The list has no natives: the slot asks the banner waterfall. */
    fun showBanner() {
        // Does nothing before the slot is attached to an owner, or while a request is running.
        loadBanner()
    }
}
