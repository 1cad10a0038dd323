package com.selterex.app.ads

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.selterex.app.ui.views.ad.BannerNativeAdView

/**
 * The natives of a list ([listener], the game list). When its owner first resumes it asks the
 * native waterfall; loaded natives fill the list's ad rows, and when no network has any the list
 * drops its ad rows and the bottom slot ([adView]) shows a banner instead.
 */
class NativeAdManager(private val listener: NativeAdsListener, private val activity: FragmentActivity) :
		Ad, NativeAdListener, LifecycleEventObserver {

	override val placement = AdController.NATIVE

	var adView: BannerNativeAdView? = null

	/** The provider whose natives fill the list; null until one loaded. */
	var nativeAd: AdProvider? = null
		private set

	val hasListAds: Boolean
		get() = nativeAd != null

	private var owner: LifecycleOwner? = null
	private var adapter: AdProvider? = null
	private var position = 0
	private var started = false

	fun attachLifecycle(owner: LifecycleOwner) {
		this.owner = owner
		// Requests wait for the owner's first ON_RESUME. When added to an owner that is already
		// resumed, the observer hears ON_RESUME at once.
		owner.lifecycle.addObserver(this)
	}

	override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
		when (event) {
			// Only the first resume starts the waterfall, so one manager makes one request. Later
			// resumes only resume the current adapter.
			Lifecycle.Event.ON_RESUME -> if (started) adapter?.onResume() else {
				started = true
				// The waterfall has no known network, so the bottom slot goes straight to a
				// banner.
				if (!request(0)) giveUp()
			}
			Lifecycle.Event.ON_PAUSE -> adapter?.onPause()
			Lifecycle.Event.ON_DESTROY -> onDestroy()
			else -> {}
		}
	}

	/** Asks the network at [from] of the waterfall instead of the current one; false if none is left. */
	private fun request(from: Int): Boolean {
		val next = AdController.createAdapter(from, this) ?: return false
		// The old adapter is released first; any late callbacks from it fail the identity checks
		// below.
		adapter?.onDestroy()
		position = from
		adapter = next
		next.requestNativeAd(activity, this)
		return true
	}

	override fun requestNext(failed: AdAdapter): Boolean {
		// An abandoned request has nothing to move on; the current one goes on.
		if (failed !== adapter) return true
		// Example: AdMob at 0 failed, so Verizon at 1 is asked; past the end, request returns
		// false.
		return request(position + 1)
	}

	override fun onLoaded(adapter: AdAdapter) {
		// A replaced or dropped adapter's natives never fill the list.
		if (adapter !== this.adapter) return
		nativeAd = this.adapter
		listener.nativeAdsLoaded()
	}

	override fun onFailed(adapter: AdAdapter) {
		if (adapter === this.adapter) giveUp()
	}

	/** No natives for the list: its ad rows go, and the bottom slot shows a banner instead. */
	private fun giveUp() {
		// drop runs first, so hasListAds is already false when the listener removes its ad rows.
		drop()
		listener.removeAdapterAds()
		adView?.showBanner()
	}

	/** Abandons the request (late callbacks are dropped) and releases the natives. */
	private fun drop() {
		adapter?.let {
			// Set before onDestroy, so callbacks that arrive during or after it are dropped by the
			// adapter and by AdFallback.
			it.loadingFlag.set(true)
			it.onDestroy()
		}
		adapter = null
		nativeAd = null
	}

	/** Shows the native for list slot [index] in [view]. */
	fun updateNativeAdView(view: ViewGroup, index: Int) {
		nativeAd?.updateNativeAdView(view, index)
	}

	/** Drops the request and the natives; the owner's destroy (and its own onDestroy) calls it. */
	fun onDestroy() {
		drop()
		// A second call does nothing more: adapter and owner are already null.
		owner?.lifecycle?.removeObserver(this)
		owner = null
	}
}
