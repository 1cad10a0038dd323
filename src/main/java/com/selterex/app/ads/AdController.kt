package com.selterex.app.ads

import com.selterex.app.ads.adapters.AdMobAdapter
import com.selterex.app.ads.adapters.VerizonAdapter
import com.selterex.app.model.Settings

/**
 * The ad waterfalls: for each placement ([BANNER], [NATIVE]) the networks to ask, in order. The
 * server sends them (kept in [Settings.adWaterfalls]); a placement it sent none for asks AdMob,
 * then Verizon.
 */
object AdController {

	/**
	 * These names must match the placement names in the server's waterfalls and in Ad.placement.
	 */
	const val BANNER = "banner"
	const val NATIVE = "native"

	/**
	 * Used only when the server sent no entry for the placement. An empty list from the server is
	 * kept and asks no network.
	 */
	private val defaultWaterfall = listOf(Native.AdMob.network, Native.Verizon.network)

	/** The networks the app has adapters for; other names in a waterfall are skipped. */
	private val adapters: Map<String, (Ad) -> AdProvider> = mapOf(
		Native.AdMob.network to ::AdMobAdapter,
		Native.Verizon.network to ::VerizonAdapter
	)

	/**
	 * Null until first read; waterfall() fills it from the settings when it is needed.
	 */
	private var waterfalls: Map<String, List<String>>? = null

	/** Keywords every ad request carries: the app's subject. */
	val keywords: List<String> = listOf("football", "scores", "schedule")

	/** How many natives one request asks for; the list's ad rows take turns with them. */
	val nativeAdCount: Int = 3

	/** Re-reads the waterfalls from the settings, after the server sent new ones. */
	fun refreshWaterfalls() {
		// With associate, a placement listed twice keeps its last entry.
		waterfalls = Settings.instance.adWaterfalls.associate { it.placement to it.networks }
	}

	/** The networks of [placement], in order. */
	fun waterfall(placement: String): List<String> {
		if (waterfalls == null) refreshWaterfalls()
		val order = waterfalls?.get(placement) ?: defaultWaterfall
		// Names without an adapter ("mopub", "facebook") are dropped before positions are counted.
		// Position 1 is therefore the second known network, not the second listed.
		return order.filter { it in adapters }
	}

	/** An adapter for the network at [position] of [ad]'s waterfall; null when none is left. */
	fun createAdapter(position: Int, ad: Ad): AdProvider? =
		waterfall(ad.placement).getOrNull(position)?.let { adapters.getValue(it)(ad) }

	/** The native for list slot [index]: the slots take turns with the loaded natives. */
	fun <T> getNativeAd(index: Int, ads: List<T>): T? =
		if (ads.isEmpty()) null else ads[index % ads.size]
}
