package com.selterex.app.ads

import androidx.annotation.StringRes
import com.selterex.app.SportsApp
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.ui.views.ad.BannerAdView

/** Ad keys: the server's keys ([AppPrefs.adKeys]) win over the ones in the resources. */
object AdConfig {

	/** Google's sample banner unit, for a key that neither the server nor the resources give. */
	const val TEST_KEY = "ca-app-pub-3940256099942544/6300978111"

	/** The app key of [banner]'s network: the server's key under the network's name, else [res]. */
	fun getKey(banner: Banner, @StringRes res: Int): String =
		AppPrefs.adKeys?.get(banner.network) ?: SportsApp.getContext().getString(res)

	/** A unit key: the server's key under the resource's name ("key_admob_banner"), else [res]. */
	fun getKey(@StringRes res: Int): String {
		val resources = SportsApp.getContext().resources
		// getResourceEntryName gives the bare name, such as "key_admob_banner", so one server map
		// holds app keys and unit keys alike. A server key wins even when it is empty; the
		// top-level getKey then falls back to the test key.
		return AppPrefs.adKeys?.get(resources.getResourceEntryName(res)) ?: resources.getString(res)
	}
}

/** The unit key of [res] (see [AdConfig.getKey]), or [fallback] when that is empty. */
fun getKey(@StringRes res: Int, fallback: String = AdConfig.TEST_KEY): String =
	AdConfig.getKey(res).ifEmpty { fallback }

/** True when the banner slot this adapter loads for asks for a 300x250 rectangle. */
fun AdAdapter.useRectangle(): Boolean = (adController as? BannerAdView)?.useRectangle == true
