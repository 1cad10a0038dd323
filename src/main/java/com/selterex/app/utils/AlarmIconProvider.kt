package com.selterex.app.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import com.selterex.app.R
import com.selterex.app.utils.ThemeColorPicker as ThemePicker

/**
 * Device capability checks, resource helpers and the alarm (bell) icon of game rows.
 */
object AlarmIconProvider {

    fun supportsRipple(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /**
     * Notification channels exist from API 26.
     */
    fun supportsNotificationChannels(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** From API 21 the status bar shows small icons as white silhouettes, so the app has its own. */
    fun useNotificationIcon(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A bitmap drawable hands back its own bitmap, not a new one.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Drawables with no intrinsic size report -1. createBitmap rejects sizes below 1, so 1 is
        // used instead.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Sets the drawable's own bounds to fill the bitmap. The caller's bounds are not restored.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun getString(@StringRes id: Int): String = ResourceUtils.getString(id)

    @ColorInt
    fun themedColor(@ColorRes dark: Int, @ColorRes light: Int): Int = ThemePicker.pickColor(dark, light)

    /** The highlighted bell when the game or one of its teams has an alarm, else the theme's outline. */
    fun alarmDrawable(context: Context, hasAlarm: Boolean): Drawable? = AppCompatResources.getDrawable(context,
        if (hasAlarm) R.drawable.alarm_on_menu else ThemePicker.pickDrawable(R.drawable.alarm_dark_menu, R.drawable.alarm_light_menu))

    /**
     * The same drawable as alarmDrawable.
     */
    fun alarmIcon(context: Context, hasAlarm: Boolean): Drawable? = alarmDrawable(context, hasAlarm)

    object ThemeColorPicker {

        /** Status bar colours can be set from API 21. */
        fun canTintStatusBar(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

        /** Shows the toolbar bell of [activity] as set, where it has one. */
        fun setAlarmIcon(activity: Activity) {
            // Does nothing when the activity has no toolbar bell. When it has one, the on-state
            // icon is always set.
            activity.findViewById<ImageView>(R.id.toolbarAlarmIcon)?.setImageDrawable(
                AppCompatResources.getDrawable(activity, R.drawable.titlebar_alarm_on))
        }
    }
}
