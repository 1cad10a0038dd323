/*
 * bind looks up the row's child views, fills them from the ad and assigns each one to the matching
 * asset slot of the UnifiedNativeAdView. It registers the ad on that view last. Optional parts are
 * shown or hidden on every call, so a bound row reflects only the current ad.
 */
package com.selterex.app.ui.views.ad

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.selterex.app.R

/**
 * A list row with an AdMob native. The SDK's own view (final, so held as a child) gets each part
 * registered, so it counts impressions and clicks; parts the ad lacks are hidden.
 */
class AdMobNativeAdView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun bind(ad: UnifiedNativeAd) {
        val adView = findViewById<UnifiedNativeAdView>(R.id.adNativeView)
        adView.headlineView = findViewById<TextView>(R.id.adHeadline).apply { text = ad.headline }
        adView.advertiserView = findViewById<TextView>(R.id.adAdvertiser).apply {
            text = ad.advertiser
            isVisible = ad.advertiser != null
        }
        adView.bodyView = findViewById<TextView>(R.id.adBody).apply {
            text = ad.body
            isVisible = ad.body != null
        }
        adView.callToActionView = findViewById<Button>(R.id.adCallToAction).apply {
            text = ad.callToAction
            isVisible = ad.callToAction != null
        }
        adView.iconView = findViewById<ImageView>(R.id.adIcon).apply {
            // A missing icon sets a null drawable, so the view never keeps an earlier ad's image.
            setImageDrawable(ad.icon?.drawable)
            isVisible = ad.icon != null
        }
        adView.mediaView = findViewById<MediaView>(R.id.adMedia).apply {
            setMediaContent(ad.mediaContent)
        }
        // Called after every asset view is assigned, so the ad is registered with all of them in
        // place.
        adView.setNativeAd(ad)
    }
}
