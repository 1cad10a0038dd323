package com.selterex.app.helpers

import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.view.doOnLayout
import com.selterex.app.extensions.themeColor

/**
 * Another name for View.themeColor, for callers that pass the view.
 */
@ColorInt
fun colorForTheme(view: View, @ColorRes dark: Int, @ColorRes light: Int): Int = view.themeColor(dark, light)

/** Runs [block] once the view has been laid out (now, if it already is). */
fun View.whenLaidOut(block: () -> Unit) = doOnLayout { block() }
