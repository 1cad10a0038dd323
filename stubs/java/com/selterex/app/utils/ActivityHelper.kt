package com.selterex.app.utils

import android.app.Application
import android.content.Context
import com.selterex.app.ui.activities.MainActivity
import timber.log.Timber

/**
 * Stands in for the ad-consent (CMP) service, which this build does not have: no consent is asked
 * for, so the consent row stays hidden and the ad SDKs run with their privacy switches on.
 */
object ActivityHelper {

    fun needsConsent(context: Context): Boolean = false

    /** Whether the consent service can answer for this app; without one it always can. */
    fun canRun(app: Application): Boolean = true

    /** The user's ad consent as the ad SDKs read it. */
    fun isEnabled(app: Application): Boolean = true

    /** Shows the consent form; there is none here, so it only logs the request. */
    fun showConsent(activity: MainActivity?, force: Boolean) {
        Timber.i("showConsent(force=$force): no consent service in this build")
    }

    /** The consent form would open here on a first run that needs it. */
    fun onMainActivityCreated(activity: MainActivity) {
        if (needsConsent(activity)) showConsent(activity, false)
    }
}
