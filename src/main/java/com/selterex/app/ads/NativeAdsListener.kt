package com.selterex.app.ads

/** The screen whose list shows natives (the game list). */
interface NativeAdsListener {

	/** Natives are ready: the list gets its ad rows. */
	fun nativeAdsLoaded()

	/** No natives: the list drops its ad rows. */
	fun removeAdapterAds()
}
