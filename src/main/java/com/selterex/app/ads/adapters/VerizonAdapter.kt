/*
 * Serves the same banner and native contract through the Verizon SDK for one ad controller. A
 * banner request picks a size list and creates an InlineAdFactory; its listener stores the loaded
 * ad and adds it to the container if that view still exists. A native request starts nativeAdCount
 * factories that share one list and publishes the list only once every ad arrives, sending any
 * missing ad or error to AdFallback. loadingFlag acts as an abandon signal, checked before each
 * factory, in each callback and before binding. At startup the companion passes the app key and a
 * flag from ActivityHelper to the SDK.
 */
package com.selterex.app.ads.adapters

import android.app.Application
import android.content.Context
import android.view.ViewGroup
import com.selterex.app.ads.Ad
import com.selterex.app.ads.AdAdapter
import com.selterex.app.ads.AdConfig
import com.selterex.app.ads.AdController
import com.selterex.app.ads.AdFallback
import com.selterex.app.ads.AdProvider
import com.selterex.app.ads.BannerListener
import com.selterex.app.ads.Banner
import com.selterex.app.ads.NativeAdListener
import com.selterex.app.ads.getKey
import com.selterex.app.ads.useRectangle
import com.selterex.app.analytics.AdAnalytics
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.app.ui.views.ad.VerizonNativeAdView
import com.selterex.app.utils.ActivityHelper
import com.selterex.library.base.util.LocaleUtils
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import com.verizon.ads.VASAds
import com.verizon.ads.edition.a
import com.verizon.ads.inlineplacement.InlineAdFactory
import com.verizon.ads.inlineplacement.g_2
import com.verizon.ads.k
import com.verizon.ads.nativeplacement.NativeAdFactory
import com.verizon.ads.nativeplacement.e_2
import com.verizon.ads.t
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class VerizonAdapter(override val adController: Ad) : AdAdapter, AdProvider {

	override val loadingFlag = AtomicBoolean(false)

	/**
	 * Kept so onDestroy can reach the banner factory.
	 */
	private var inlineFactory: InlineAdFactory? = null

	private var inlineAd: g_2? = null

	private var nativeAds: List<e_2> = emptyList()

	/**
	 * A getter, so the key is looked up again on every access.
	 */
	private val bannerKey: String
		get() = getKey(R.string.key_verizon_banner)

	private val nativeKey: String
		get() = getKey(R.string.key_verizon_native)

	/**
	 * The container is held only weakly. If it is gone when the ad loads, nothing is added, but
	 * onLoaded still fires and the ad is still stored for onDestroy.
	 */
	private fun createBannerFactoryListener(adapter: VerizonAdapter, ref: WeakReference<BannerAdView?>, view: BannerAdView, listener: BannerListener):
			InlineAdFactory.Listener {
		// Keeps the loaded inline ad and shows it while the container is still alive
		return object : InlineAdFactory.Listener {
			override fun onLoaded(inlineAdFactory: InlineAdFactory, inlineAd: g_2) {
				adapter.inlineAd = inlineAd
				ref.get()?.addView(inlineAd)
				listener.onLoaded(adapter)
			}

			override fun onError(inlineAdFactory: InlineAdFactory, errorInfo: t) {
				Timber.w("onFailed, error=$errorInfo")
				listener.onFailed(adapter)
			}
		}
	}

	override fun requestAndDisplayBannerAd(container: BannerAdView, listener: BannerListener) {
		val ref: WeakReference<BannerAdView?> = WeakReference(container)
		Timber.e("TABLET? " + LocaleUtils.isTablet(container.context))
		// Rectangle takes precedence; only otherwise does the tablet check choose between the
		// other two sizes.
		val adSizes = if (useRectangle()) {
			listOf(com.verizon.ads.inlineplacement.e_2(300, 250))
		} else {
			if (LocaleUtils.isTablet(container.context)) {
				listOf(com.verizon.ads.inlineplacement.e_2(728, 90))
			} else
				listOf(com.verizon.ads.inlineplacement.e_2(320, 50))
		}
		this.inlineFactory = InlineAdFactory(
				container.context,
				bannerKey,
				adSizes,
				createBannerFactoryListener(this, ref, container, listener)
		)
		// Of the callbacks handed over here, only d records a click and only g reports failure to
		// the listener; the rest do nothing.
		inlineFactory!!.y(object : g_2.e_2 {

			override fun a(inlineAd: g_2, source: String, eventId: String, arguments: Map<String, Any?>) {

			}

			override fun b(inlineAd: g_2) {

			}

			override fun c(inlineAd: g_2) {

			}

			override fun d(inlineAd: g_2) {
				AdAnalytics.onClick(adController)

			}

			override fun g(inlineAd: g_2, errorInfo: t) {
				Timber.w("onError $errorInfo")
				listener.onFailed(this@VerizonAdapter)
			}

			override fun e(inlineAd: g_2) {

			}

			override fun f(inlineAd: g_2) {

			}

			override fun h(inlineAd: g_2) {

			}

		})
		AdAnalytics.onRequest(adController)
	}

	override fun updateNativeAdView(view: ViewGroup, index: Int) {
	    // An abandoned request binds nothing, so its late or partial ads are never shown.
	    if (loadingFlag.get()) return
		val ad = AdController.getNativeAd(index, nativeAds)
		if (view is VerizonNativeAdView && ad != null) {
			Timber.d("updateNativeAdView")
			view.bind(ad)
		} else Timber.w("updateNativeAdView failed, ad=$ad, view=${view.javaClass.canonicalName}")
	}

	override fun requestNativeAd(context: Context, listener: NativeAdListener) {
		val nativeAdList = mutableListOf<e_2>()
		// The flag is checked before each factory is made, so abandoning mid-loop stops further
		// factories.
		for (index in 0 until AdController.nativeAdCount) {
			if (loadingFlag.get()) return
			NativeAdFactory(
				context,
				nativeKey,
				SUPPORTED_FORMATS,
				object : NativeAdFactory.e_2 {
					override fun b(factory: NativeAdFactory, ad: e_2?) {
						if (loadingFlag.get()) {
							return
						}
						if (ad != null) {
							nativeAdList.add(ad)
							// Every factory adds to the same list. With nativeAdCount 3, the third
							// ad publishes all three; a null ad before that goes to fallback, and
							// nativeAds keeps its old contents.
							if (nativeAdList.size == AdController.nativeAdCount) {
                                // Cache loaded ads
                                nativeAds = nativeAdList
								listener.onLoaded(this@VerizonAdapter)
							}
						} else {
							AdFallback.fallback(this@VerizonAdapter, listener, this@VerizonAdapter)
						}
					}

					// Errors from the factory and from a loaded ad both go to the fallback chain
					// with the error info.
					override fun a(factory: NativeAdFactory, errorInfo: t) {
						AdFallback.fallback(this@VerizonAdapter, listener, this@VerizonAdapter, errorInfo)
					}
				}
			).q(object : e_2.e_3 {
				override fun b(ad: e_2, component: k) {
					AdAnalytics.onClick(adController)
				}

				override fun c(ad: e_2, errorInfo: t) {
					AdFallback.fallback(this@VerizonAdapter, listener, this@VerizonAdapter, errorInfo)
				}

				override fun d(ad: e_2) {

				}

				override fun a(ad: e_2, source: String, eventId: String, arguments: Map<String, Any?>) {

				}

			})
		}
	}

	override fun onDestroy() {
		// This reaches only what a completed load stored: nothing if no banner loaded, and no
		// native ads unless a full set was published.
		inlineFactory?.b()
		inlineAd?.i()
		for (ad in nativeAds) {
			ad.j()
		}
	}

	override fun onPause() {
	}

	override fun onResume() {
	}

	companion object SdkInitializer {

		/**
		 * The single format passed to every native factory.
		 */
		private val SUPPORTED_FORMATS = arrayOf("inline")

		private val adKey: String
			get() = AdConfig.getKey(Banner.Verizon, R.string.key_verizon)

		fun initialize(app: Application) {
			a.e(app, adKey)
			// The flag is true unless ActivityHelper says the app can run, in which case its
			// isEnabled result is used. The same value goes to both VASAds calls.
			val can = if (ActivityHelper.canRun(app)) ActivityHelper.isEnabled(app) else true
			VASAds.K(can)
			VASAds.L(can)
		}

	}

}
