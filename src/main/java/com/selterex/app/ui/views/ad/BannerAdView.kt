package com.selterex.app.ui.views.ad

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.selterex.app.ads.Ad
import com.selterex.app.ads.AdAdapter
import com.selterex.app.ads.AdController
import com.selterex.app.ads.BannerListener
import com.selterex.app.prefs.AppPrefs

/**
 * A banner slot. Attached to an owner's lifecycle, it asks the banner waterfall when the owner
 * first resumes: a network that fails hands over to the next one, and when all fail the slot
 * stays empty (gone). The owner's pause, resume and destroy go to the current network.
 */
open class BannerAdView : FrameLayout, Ad, BannerListener, LifecycleEventObserver {

    enum class AdType {
        Banner,
        /** A list row: a medium rectangle when the server places one in the list, else a banner. */
        BannerAndRectangle
    }

    /**
     * Names this slot to AdController as the banner placement.
     */
    override val placement = AdController.BANNER

    private var owner: LifecycleOwner? = null
    private var type = AdType.Banner
    private var adapter: AdAdapter? = null
    private var position = 0
    /**
     * Set on the first ON_RESUME. Later resumes only resume the current network.
     */
    private var started = false

    /** True when this slot asks for a 300x250 rectangle instead of a banner. */
    val useRectangle: Boolean
        get() = type == AdType.BannerAndRectangle && AppPrefs.gameListRectanglePosition >= 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Observes [owner]; a list row attached again to the same owner keeps its banner. */
    fun attachLifecycle(owner: LifecycleOwner, type: AdType = AdType.Banner) {
        if (owner === this.owner) return
        // A new owner: the old request, banner and observer go first, so one slot never follows
        // two lifecycles.
        destroy()
        this.owner = owner
        this.type = type
        // An observer added to an owner that is already resumed gets the events up to ON_RESUME,
        // so onFirstResume still runs.
        owner.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> if (started) adapter?.onResume() else {
                started = true
                onFirstResume()
            }
            Lifecycle.Event.ON_PAUSE -> adapter?.onPause()
            // Destroy also drops the owner, so loading starts again only after attachLifecycle.
            Lifecycle.Event.ON_DESTROY -> destroy()
            else -> {}
        }
    }

    protected open fun onFirstResume() {
        loadBanner()
    }

    /** Asks the waterfall from its first network, unless a request is running. */
    fun loadBanner() {
        // No owner means the slot is not attached or was destroyed.
        if (owner != null && adapter == null) request(0)
    }

    private fun request(from: Int) {
        // Null once [from] is past the last network of the waterfall.
        val next = AdController.createAdapter(from, this)
        // Remembers the running network, so a failure moves on to position + 1.
        position = from
        adapter = next
        if (next == null) {
            // Every network failed, so the slot takes no space.
            removeAllViews()
            visibility = View.GONE
        } else {
            // This slot is both the container and the listener for load and failure callbacks.
            next.requestAndDisplayBannerAd(this, this)
        }
    }

    /** Shows a loaded banner [heightPx] high. */
    fun addBanner(view: View, heightPx: Int) {
        removeAllViews()
        // Replaces what was shown: full width, centred, at the given height.
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, heightPx, Gravity.CENTER))
    }

    override fun onLoaded(adapter: AdAdapter) {
        // Callbacks from an adapter that was replaced or destroyed are ignored.
        if (adapter === this.adapter) visibility = View.VISIBLE
    }

    override fun onFailed(adapter: AdAdapter) {
        // A network can report one request's failure more than once; the first moves it on.
        if (adapter !== this.adapter || !adapter.loadingFlag.compareAndSet(false, true)) return
        // The failed network is ended before the next one is asked.
        adapter.onDestroy()
        removeAllViews()
        request(position + 1)
    }

    /** Ends the request and the banner and stops observing the owner. */
    private fun destroy() {
        adapter?.let {
            // Marked before ending, so a late failure from this adapter cannot move the waterfall
            // on.
            it.loadingFlag.set(true)
            it.onDestroy()
        }
        adapter = null
        // Cleared so the next owner's first resume requests again.
        started = false
        removeAllViews()
        owner?.lifecycle?.removeObserver(this)
        owner = null
    }
}
