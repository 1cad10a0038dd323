// Stand-in for Component of the Verizon Ads SDK (com.verizon.ads), which no registry here serves,
// under the name that VerizonAdapter writes.
package com.verizon.ads

/** The part of a native ad that the user clicked. */
interface k
