// Stand-in for InlineAdFactory of the Verizon Ads SDK (com.verizon.ads.inlineplacement), which no
// registry here serves, under the names that VerizonAdapter writes.
package com.verizon.ads.inlineplacement

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.verizon.ads.t

/**
 * Requests banners of the given sizes for a placement. The stand-in has no ads: every load answers
 * "no fill" through [Listener.onError], later on the main thread, unless [b] destroyed the factory.
 */
@Suppress("UNUSED_PARAMETER")
class InlineAdFactory(context: Context, placementId: String, adSizes: List<e_2>, private val listener: Listener) {

    private val handler = Handler(Looper.getMainLooper())

    /** Loads a banner whose later events go to [adListener]. */
    fun y(adListener: g_2.e_2) {
        handler.post { listener.onError(this, t.NO_FILL) }
    }

    /** Destroys the factory: a pending answer is dropped. */
    fun b() {
        handler.removeCallbacksAndMessages(null)
    }

    interface Listener {
        fun onLoaded(inlineAdFactory: InlineAdFactory, inlineAd: g_2)

        fun onError(inlineAdFactory: InlineAdFactory, errorInfo: t)
    }
}
