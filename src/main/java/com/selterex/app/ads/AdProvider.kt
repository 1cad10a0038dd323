package com.selterex.app.ads

import com.selterex.app.ads.adapters.VerizonAdapter

/** An adapter as its place sees it: the network that serves its ads. */
interface AdProvider : AdAdapter {

	/** Picks the layout of the game list's native rows; the app has adapters for two networks. */
	val type: Native
		get() = if (this is VerizonAdapter) Native.Verizon else Native.AdMob
}
