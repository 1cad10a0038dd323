package com.selterex.app.ads

import com.selterex.app.analytics.AdAnalytics
import timber.log.Timber

object AdFallback {

	/**
	 * [adapter]'s native request failed ([error]: the network's code or reason, if any). The request
	 * moves to the next network of the waterfall, or [listener] hears that loading failed when none
	 * is left. One request can fail through several callbacks (Verizon answers once per native it
	 * asked for): only the first acts, and the loading flag it sets makes the adapter drop the rest.
	 */
	fun fallback(provider: AdProvider, listener: NativeAdListener, adapter: AdAdapter, error: Any? = null) {
		// Only the first failure of a request goes on; later ones, and requests NativeAdManager
		// already abandoned, stop here.
		if (!adapter.loadingFlag.compareAndSet(false, true)) return
		Timber.w("Native ads failed, network=${provider.type}, error=$error")
		// Counted once per failed request, under its place.
		AdAnalytics.onFailed(adapter.adController)
		if (!listener.requestNext(adapter)) {
			listener.onFailed(adapter)
		}
	}
}
