// Stand-in for NativeAdFactory of the Verizon Ads SDK (com.verizon.ads.nativeplacement), which no
// registry here serves, under the names that VerizonAdapter writes.
package com.verizon.ads.nativeplacement

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.verizon.ads.t
import com.verizon.ads.nativeplacement.e_2 as NativeAd

/**
 * Requests one native ad of the given types for a placement. The stand-in has no ads: every load
 * answers "no fill" through the listener's [e_2.a], later on the main thread.
 */
@Suppress("UNUSED_PARAMETER")
class NativeAdFactory(context: Context, placementId: String, adTypes: Array<String>, private val listener: e_2) {

    /** Loads an ad whose later events go to [adListener]. */
    fun q(adListener: NativeAd.e_3) {
        Handler(Looper.getMainLooper()).post { listener.a(this, t.NO_FILL) }
    }

    interface e_2 {
        /** The request failed. */
        fun a(factory: NativeAdFactory, errorInfo: t)

        /** The request answered with an ad. */
        fun b(factory: NativeAdFactory, ad: NativeAd?)
    }
}
