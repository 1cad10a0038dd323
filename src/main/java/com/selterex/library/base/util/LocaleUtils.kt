package com.selterex.library.base.util

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/** The device's locale and screen class; reachable as `LocaleUtils.x(...)` and `LocaleUtils.instance.x(...)`. */
object LocaleUtils {

    /**
     * Returns the object itself, so both call forms reach the same state.
     */
    val instance: LocaleUtils
        get() = this

    /** The languages the app's texts are written in. */
    private val supportedLanguages = setOf("en")

    /**
     * The first locale of the configuration, or the JVM default when the list is empty.
     */
    fun locale(context: Context): Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

    /** True when the device's language is one the app's texts are written in. */
    fun isSupported(context: Context): Boolean = locale(context).language in supportedLanguages

    /** True on screens at least 600dp wide in their smallest dimension. */
    fun isTablet(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= 600
}
