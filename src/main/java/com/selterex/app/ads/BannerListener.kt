package com.selterex.app.ads

/** Hears how one network's banner request ended. */
interface BannerListener {

	/**
	 * The adapter lets a listener tell a replaced request's callback from the current one's.
	 */
	fun onLoaded(adapter: AdAdapter)

	/** Can come more than once for one request (load and display errors). */
	fun onFailed(adapter: AdAdapter)
}
