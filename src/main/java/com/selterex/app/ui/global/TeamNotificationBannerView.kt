package com.selterex.app.ui.global

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R
import com.selterex.app.model.Settings

/**
 * The game list's prompt to pick teams to get notifications for: the action opens the choice, the
 * close button only dismisses it.
 */
class TeamNotificationBannerView : FrameLayout {

    interface Listener {
        /** [clicked] is true for the action, false for the close button. */
        fun onBannerAction(clicked: Boolean)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The action view exists only once inflation is done, so its colour is set here, from the
     * theme at that moment.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<AppCompatTextView>(R.id.bannerActionView).setTextColor(Settings.instance.theme.color)
    }

    /**
     * Each call replaces both click handlers; the views hold the listener, not this class.
     */
    fun setListener(l: Listener) {
        findViewById<AppCompatTextView>(R.id.bannerActionView).setOnClickListener { l.onBannerAction(true) }
        findViewById<View>(R.id.bannerCloseView).setOnClickListener { l.onBannerAction(false) }
    }
}
