// Stand-in for VASAds of the Verizon Ads SDK (com.verizon.ads), which no registry here serves:
// the members under the names that VerizonAdapter writes.
package com.verizon.ads

/** The SDK's switches. The stand-in serves no ads, so it only keeps what the app set. */
object VASAds {

    private var switchK = false
    private var switchL = false

    /** One of the two privacy switches; VerizonAdapter sets both from the user's consent. */
    fun K(enabled: Boolean) {
        switchK = enabled
    }

    /** The other privacy switch. */
    fun L(enabled: Boolean) {
        switchL = enabled
    }
}
