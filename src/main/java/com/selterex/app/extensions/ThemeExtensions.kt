package com.selterex.app.extensions

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import com.selterex.app.utils.ThemeColorPicker

/*
 * Dark or light resources picked by AppConfig.isDarkTheme; all of them hand on to ThemeColorPicker.
 */

/** The colour of [dark] in the dark theme, else of [light], resolved with the view's context. */
@ColorInt
fun View.themeColor(@ColorRes dark: Int, @ColorRes light: Int): Int = ThemeColorPicker.pickColor(dark, light, context)

/**
 * A top-level form for Java callers; it gives the same colour as View.themeColor.
 */
@ColorInt
@JvmName("themeColorOf")
fun themeColor(view: View, @ColorRes dark: Int, @ColorRes light: Int): Int = view.themeColor(dark, light)

/**
 * Another name for themeColor, with the same result.
 */
@ColorInt
fun View.themedColor(@ColorRes dark: Int, @ColorRes light: Int): Int = themeColor(dark, light)

/**
 * A top-level form of themedColor for Java callers.
 */
@ColorInt
@JvmName("themedColorOf")
fun themedColor(view: View, @ColorRes dark: Int, @ColorRes light: Int): Int = view.themeColor(dark, light)

@ColorInt
fun pickThemeColor(view: View, @ColorRes dark: Int, @ColorRes light: Int): Int = view.themeColor(dark, light)

/**
 * Returns only the resource id and loads nothing; themeDrawable gives the drawable.
 */
@DrawableRes
fun themeDrawableRes(@DrawableRes dark: Int, @DrawableRes light: Int): Int = ThemeColorPicker.pickDrawable(dark, light)

/** A new drawable of the theme's resource (null if it cannot be loaded). */
fun View.themeDrawable(@DrawableRes dark: Int, @DrawableRes light: Int): Drawable? =
    AppCompatResources.getDrawable(context, themeDrawableRes(dark, light))
