package com.selterex.app.utils

import android.os.Build

/**
 * Platform version checks for UI code.
 */
object DeviceUtils {

    /** Fragment enter transitions (android.transition) need API 21. */
    fun supportsTransitions(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
