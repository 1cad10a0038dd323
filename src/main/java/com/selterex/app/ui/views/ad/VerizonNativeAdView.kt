package com.selterex.app.ui.views.ad

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.verizon.ads.nativeplacement.e_2 as NativeAd

/**
 * A list row with a Verizon native. The ad is kept while the row shows it. The Verizon stand-in
 * (no ads, no fill) gives a native no parts to show, so the row has none to fill.
 */
class VerizonNativeAdView : FrameLayout {

    private var ad: NativeAd? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun bind(ad: NativeAd) {
        // Replaces the previous ad. Binding stores the reference and draws nothing from it.
        this.ad = ad
    }
}
