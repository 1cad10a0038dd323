/*
 * Loads AdMob banners and native ads for one ad controller and reports each request, load, click
 * and failure to its listener and AdAnalytics. A banner request builds an AdView, sized as a
 * rectangle or an adaptive banner, and hands it to the container once it loads. A native request
 * fetches nativeAdCount ads through one AdLoader and publishes them to nativeAds only when the
 * loader finishes; updateNativeAdView then binds them by index. The companion builds every request
 * with the controller's keywords and creates interstitials. Pause, resume and destroy act on the
 * latest AdView and the published native ads.
 */
package com.selterex.app.ads.adapters

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.selterex.app.SportsApp
import com.selterex.app.ads.Ad
import com.selterex.app.ads.AdAdapter
import com.selterex.app.ads.AdController
import com.selterex.app.ads.AdFallback
import com.selterex.app.ads.AdProvider
import com.selterex.app.ads.BannerListener
import com.selterex.app.ads.NativeAdListener
import com.selterex.app.ads.getKey
import com.selterex.app.ads.useRectangle
import com.selterex.app.analytics.AdAnalytics
import com.selterex.app.ui.views.ad.AdMobNativeAdView
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.app.utils.ScreenUtils
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class AdMobAdapter(override val adController: Ad) : AdAdapter, AdProvider {

	private val bannerKey: String = getKey(R.string.key_admob_banner, "ca-app-pub-3940256099942544/6300978111") // Test key if null
	private val nativeKey: String = getKey(R.string.key_admob_native, "ca-app-pub-3940256099942544/1044960115") // Test key if null
	private val rectangleKey: String = getKey(R.string.key_admob_rectangle, "ca-app-pub-3940256099942544/6300978111") // Test key if null
	/**
	 * While set, native ads arriving for the current request are dropped and no load callback
	 * fires.
	 */
	override val loadingFlag = AtomicBoolean(false)
	private var bannerListener: BannerListener? = null
	private var nativeListener: NativeAdListener? = null
	/**
	 * Assigned before loadAds runs, so the load callback can read its isLoading state.
	 */
	private lateinit var adLoader: AdLoader
	private var adView: AdView? = null
	private var nativeAds: List<UnifiedNativeAd> = emptyList()

	private val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
	private val nativeAdOptions = NativeAdOptions.Builder()
		.setVideoOptions(videoOptions)
		.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_LEFT)
		.setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
		.build()

	companion object AdMobHelper {

		// Read once from resources when the companion is initialized.
		private val interstitialKey: String = SportsApp.get.getString(R.string.key_admob_interstitial)

		// A fresh request is built on each call, carrying every keyword AdController holds at that
		// moment.
		private fun createAdRequest(): AdRequest {
			val builder = AdRequest.Builder()
			for (keyword in AdController.keywords) {
				builder.addKeyword(keyword)
			}
			return builder.build()
		}

		fun initializeSdk() {
			MobileAds.initialize(SportsApp.get.applicationContext)
		}

		// Loading starts right away, so the returned ad may not be ready yet.
		fun createInterstitial(activity: Activity): InterstitialAd {
			val ad = InterstitialAd(activity)
			ad.setAdUnitId(interstitialKey)
			ad.loadAd(createAdRequest())
			return ad
		}

	}

	override fun requestAndDisplayBannerAd(container: BannerAdView, listener: BannerListener) {
		Timber.d("requestAndDisplayBannerAd, key=${bannerKey}")
		bannerListener = listener
		val view = AdView(container.context)
		val size: AdSize
		// The rectangle choice uses the rectangle unit key. Otherwise the banner key is used with
		// an adaptive size fitted to the screen width.
		if (useRectangle()) {
			size = AdSize.MEDIUM_RECTANGLE
			view.adUnitId = rectangleKey
			view.adSize = size
		} else {
			size = getAdaptiveBannerSize(container.context)
			view.adUnitId = bannerKey
			view.adSize = size
		}
		view.adListener = object : AdListener() {


			override fun onAdClicked() {
				super.onAdClicked()
				AdAnalytics.onClick(adController)
			}

			override fun onAdLoaded() {
				super.onAdLoaded()
				Timber.d("onAdsLoaded")
				// Height in pixels is the size's dp height times density, plus one; a 50 dp banner
				// at density 2.0 gives 101.
				container.addBanner(view, (size.height * ScreenUtils.density).toInt() + 1)
				listener.onLoaded(this@AdMobAdapter)
				AdAnalytics.onLoaded(adController)
			}

			override fun onAdFailedToLoad(errorCode: Int) {
				super.onAdFailedToLoad(errorCode)
				Timber.w("onAdFailedToLoad, errorCode=$errorCode")
				listener.onFailed(this@AdMobAdapter)
				AdAnalytics.onFailed(adController)
			}

		}
		adView = view
		// A synchronous failure from loadAd is reported like a load failure, and the request is
		// still counted in analytics below.
		try {
			view.loadAd(createAdRequest())
		} catch (error: Throwable) {
			Timber.w(error)
			listener.onFailed(this)
		}

		AdAnalytics.onRequest(adController)
	}

	override fun updateNativeAdView(view: ViewGroup, index: Int) {
		try {
			// A null ad or a wrong view type only logs. Exceptions while binding notify the native
			// listener.
			val ad = AdController.getNativeAd(index, nativeAds)
			if (view is AdMobNativeAdView && ad != null) {
				Timber.d("updateNativeAdView")
				view.bind(ad)
			} else Timber.w("updateNativeAdView failed, ad=$ad, view=${view.javaClass.canonicalName}")
		} catch (t: Throwable) {
			Timber.e(t)
			nativeListener?.onFailed(this)
		}
	}

	override fun requestNativeAd(context: Context, listener: NativeAdListener) {
		Timber.d("requestNativeAd, key=${nativeKey}")
		nativeListener = listener
		// This local list collects this request's ads and replaces nativeAds only when complete.
		val ads = mutableListOf<UnifiedNativeAd>()
		adLoader = AdLoader.Builder(context, nativeKey)
			.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
				override fun onUnifiedNativeAdLoaded(newAd: UnifiedNativeAd) {
					Timber.d("adLoader returned, error? ${loadingFlag.get()}")
					if (loadingFlag.get()) {
						return
					}
					ads.add(newAd)
					// With nativeAdCount 3, the first two ads are only collected while the loader
					// is busy. Once the loader reports it is no longer loading, all collected ads
					// are published and onLoaded fires once.
					if (!adLoader.isLoading) {
						Timber.d("onAdsLoaded")
                        // Cache loaded ads
                        nativeAds = ads
						listener.onLoaded(this@AdMobAdapter)
						AdAnalytics.onLoaded(adController)
					}
				}
			})
			.withAdListener(object : AdListener() {

				override fun onAdClicked() {
					super.onAdClicked()
					AdAnalytics.onClick(adController)
				}

				// Native failures go to the fallback chain, while banner failures above only
				// notify the listener.
				override fun onAdFailedToLoad(errorCode: Int) {
					AdFallback.fallback(this@AdMobAdapter, listener, this@AdMobAdapter, errorCode)
				}

			})
			.withNativeAdOptions(nativeAdOptions).build()
		adLoader.loadAds(createAdRequest(), AdController.nativeAdCount)
		AdAnalytics.onRequest(adController)
	}

	override fun onDestroy() {
		try {
			Timber.d("onDestroy")
			adView?.destroy()
			// Clearing the list afterwards leaves updateNativeAdView no ad to bind. Errors are
			// logged, not rethrown.
			for (ad in nativeAds) {
				ad.destroy()
			}
			nativeAds = emptyList()
		} catch (t: Throwable) {
			Timber.e(t)
		}
	}

	override fun onPause() {
		try {
			adView?.pause()
		} catch (t: Throwable) {
			Timber.e(t)
		}
	}

	override fun onResume() {
		try {
			adView?.resume()
		} catch (t: Throwable) {
			Timber.e(t)
		}
	}

	private fun getAdaptiveBannerSize(
		context: Context
	): AdSize {
		val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		val display = windowManager.defaultDisplay
		val outMetrics = DisplayMetrics()
		display.getMetrics(outMetrics)
		val adWidthPixels = outMetrics.widthPixels
		val density = outMetrics.density
		// Width in dp, truncated: 1080 px at density 2.625 gives 411.
		val adWidth = (adWidthPixels / density).toInt()
		return  AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
			context,
			adWidth
		)
	}

}
