// Stand-in for AdSize of the Verizon Ads SDK (com.verizon.ads.inlineplacement), which no registry
// here serves, under the name that VerizonAdapter writes.
package com.verizon.ads.inlineplacement

/** A banner size the request accepts, in dp. */
class e_2(val width: Int, val height: Int)
