// Stand-in for InlineAdView of the Verizon Ads SDK (com.verizon.ads.inlineplacement), which no
// registry here serves, under the names that VerizonAdapter writes.
package com.verizon.ads.inlineplacement

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.verizon.ads.t

/** A loaded banner. The stand-in never fills a request, so none is made. */
class g_2 internal constructor(context: Context) : FrameLayout(context) {

    /** Releases the banner: it leaves the container it was added to. */
    fun i() {
        (parent as? ViewGroup)?.removeView(this)
    }

    /** Events of a banner once it is shown. */
    interface e_2 {
        /** An SDK event with its source, id and arguments. */
        fun a(inlineAd: g_2, source: String, eventId: String, arguments: Map<String, Any?>)

        fun b(inlineAd: g_2)

        fun c(inlineAd: g_2)

        /** The banner was clicked. */
        fun d(inlineAd: g_2)

        fun e(inlineAd: g_2)

        fun f(inlineAd: g_2)

        /** The banner failed after it was loaded. */
        fun g(inlineAd: g_2, errorInfo: t)

        fun h(inlineAd: g_2)
    }
}
