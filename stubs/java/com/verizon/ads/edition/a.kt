// Stand-in for StandardEdition of the Verizon Ads SDK (com.verizon.ads.edition), which no registry
// here serves, under the names that VerizonAdapter writes.
package com.verizon.ads.edition

import android.app.Application

object a {

    /** Starts the SDK for the app's site id; the stand-in needs nothing and always succeeds. */
    @Suppress("UNUSED_PARAMETER")
    fun e(application: Application, siteId: String): Boolean = true
}
