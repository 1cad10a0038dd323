package com.selterex.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity
import com.selterex.app.AppConfig
import com.selterex.app.R
import com.selterex.app.SportsApp
import timber.log.Timber

/**
 * App facts (version), the dark or light pick of a resource by [AppConfig.isDarkTheme], and the
 * privacy, terms and feedback links of the settings screen.
 */
object ThemeColorPicker {

    /** The dark resource in the dark theme, else the light one. Every theme picker ends here. */
    private fun pick(dark: Int, light: Int): Int = if (AppConfig.isDarkTheme) dark else light

    /**
     * Returns a resource id for the current theme, not a drawable.
     */
    @DrawableRes
    fun pickDrawable(@DrawableRes dark: Int, @DrawableRes light: Int): Int = pick(dark, light)

    /**
     * The colour is read from [context] at call time, so callers must call again after a theme
     * switch.
     */
    @ColorInt
    fun pickColor(@ColorRes dark: Int, @ColorRes light: Int, context: Context = SportsApp.get): Int =
        ContextCompat.getColor(context, pick(dark, light))

    fun getString(@StringRes id: Int): String = ResourceUtils.getString(id)

    /**
     * Looked up on every access. currentVersion truncates the long versionCode to Int.
     */
    private val packageInfo: PackageInfo
        get() = SportsApp.get.packageManager.getPackageInfo(SportsApp.get.packageName, 0)

    /** The installed versionCode. */
    fun currentVersion(): Int = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()

    /**
     * Empty when the package declares no versionName.
     */
    fun versionName(): String = packageInfo.versionName ?: ""

    /** Update notifications go through a notification channel, so they need API 26. */
    fun supportsUpdateNotifications(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun openPrivacy(activity: FragmentActivity?) {
        // A null activity makes this do nothing.
        open(activity, Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.utils_privacy_url))))
    }

    fun openTerms(activity: FragmentActivity?) {
        open(activity, Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.utils_terms_url))))
    }

    /** An e-mail to the feedback address; the subject names the app and its version. */
    fun openFeedback(activity: FragmentActivity) {
        // ACTION_SENDTO with a mailto: URI offers only e-mail apps.
        open(activity, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.utils_feedback_email)))
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.utils_feedback_subject,
                activity.getString(R.string.app_name), versionName())))
    }

    /** With no app to handle the intent, the user is told so instead of the app crashing. */
    private fun open(activity: FragmentActivity?, intent: Intent) {
        activity ?: return
        try {
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // Only logged as a warning; the user sees the message instead.
            Timber.w(ex)
            Notification.showError(activity.getString(R.string.utils_no_app_for_link))
        }
    }
}
