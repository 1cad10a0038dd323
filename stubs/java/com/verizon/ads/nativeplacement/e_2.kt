// Stand-in for NativeAd of the Verizon Ads SDK (com.verizon.ads.nativeplacement), which no registry
// here serves, under the names that VerizonAdapter writes.
package com.verizon.ads.nativeplacement

import com.verizon.ads.k
import com.verizon.ads.t

/** A loaded native ad. The stand-in never fills a request, so none is made. */
class e_2 internal constructor() {

    /** Releases the ad; the stand-in's ad holds nothing. */
    fun j() {
    }

    /** Events of a native ad once it is shown. */
    interface e_3 {
        /** An SDK event with its source, id and arguments. */
        fun a(ad: e_2, source: String, eventId: String, arguments: Map<String, Any?>)

        /** The component [component] of the ad was clicked. */
        fun b(ad: e_2, component: k)

        /** The ad failed after it was loaded. */
        fun c(ad: e_2, errorInfo: t)

        fun d(ad: e_2)
    }
}
