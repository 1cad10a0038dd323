package com.selterex.app.utils

import android.content.Context
import android.net.ConnectivityManager
import com.selterex.app.SportsApp
import timber.log.Timber

/**
 * Network state through the ConnectivityManager, and the log of failures that are caught but
 * worth keeping.
 */
object ConnectionChecker {

    /** True while the active network is connected. */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        // A missing service gives null, so the answer is false rather than a crash.
        val manager = SportsApp.get.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // No active network counts as not connected.
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * The same check as isConnected.
     */
    fun isOnline(): Boolean = isConnected()

    /** A non-fatal error: logged, not thrown. */
    fun logError(message: String, t: Throwable) {
        Timber.e(t, message)
    }
}
