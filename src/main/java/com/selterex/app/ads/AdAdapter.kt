package com.selterex.app.ads

import android.content.Context
import android.view.ViewGroup
import com.selterex.app.ui.views.ad.BannerAdView
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One network's requests for one place ([adController]). A set [loadingFlag] means the request
 * was abandoned (it failed over to the next network, or its place was destroyed): later callbacks
 * are dropped.
 */
interface AdAdapter {

	val adController: Ad

	/**
	 * Starts false and is only ever set to true. A new request gets a new adapter from
	 * AdController, not a reset flag.
	 */
	val loadingFlag: AtomicBoolean

	/** Loads a banner into [container]; the result goes to [listener]. */
	fun requestAndDisplayBannerAd(container: BannerAdView, listener: BannerListener)

	/** Loads [AdController.nativeAdCount] natives; the result goes to [listener]. */
	fun requestNativeAd(context: Context, listener: NativeAdListener)

	/** Shows the loaded native for list slot [index] in [view]. */
	fun updateNativeAdView(view: ViewGroup, index: Int)

	/**
	 * Forwarded from the place's lifecycle; NativeAdManager sends pause and resume to its current
	 * adapter only.
	 */
	fun onPause()

	fun onResume()

	fun onDestroy()
}
