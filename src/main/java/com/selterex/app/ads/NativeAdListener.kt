package com.selterex.app.ads

/** Hears how one network's native request ended; [AdFallback] moves failed requests on. */
interface NativeAdListener {

	/**
	 * May come from a replaced adapter; NativeAdManager ignores any but its current one.
	 */
	fun onLoaded(adapter: AdAdapter)

	/** No network is left, or a loaded native could not be shown. */
	fun onFailed(adapter: AdAdapter)

	/** Requests the natives from the network after [failed]'s; false when none is left. */
	fun requestNext(failed: AdAdapter): Boolean
}
