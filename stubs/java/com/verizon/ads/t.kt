// Stand-in for ErrorInfo of the Verizon Ads SDK (com.verizon.ads), which no registry here serves,
// under the name that VerizonAdapter writes.
package com.verizon.ads

/** Why a request failed; the app logs it and hands it on to its fallback. */
class t(val description: String) {

    override fun toString() = description

    internal companion object {
        /** The stand-in's answer to every ad request. */
        val NO_FILL = t("No fill: no ad is available")
    }
}
