package com.selterex.app.utils

import androidx.annotation.StringRes
import com.selterex.app.SportsApp

/**
 * Strings read through the application, for code that has no context at hand.
 */
object ResourceUtils {

    /**
     * Resolved against the application context.
     */
    fun getString(@StringRes id: Int): String = SportsApp.get.getString(id)
}
