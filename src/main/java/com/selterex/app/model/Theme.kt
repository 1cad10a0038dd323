/*
 * Describes the app's color scheme as either a team id or an AppColor, and derives colors, labels
 * and state-list drawables from it. When appColor is set it takes priority; otherwise the team's
 * color and name are looked up in TeamRepo, falling back to theme_blue and the blue label. The
 * drawable builders blend the theme color at a low alpha over a background chosen by
 * AppConfig.isDarkTheme, and switch between a RippleDrawable and plain pressed states depending on
 * AlarmIconProvider.supportsRipple. The Moshi annotation generates a JSON adapter for the two
 * fields.
 */
package com.selterex.app.model

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.selterex.app.AppConfig
import com.selterex.app.SportsApp
import com.selterex.app.utils.AlarmIconProvider
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.model.Team
import com.selterex.library.base.repository.TeamRepo
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Theme(
        val teamId: Int? = null,
        val appColor: AppColor? = null
) {
    constructor(teamId: Int) : this(teamId, null)

    constructor(team: Team) : this(team.id, null)

    constructor(appColor: AppColor) : this(null, appColor)

    companion object {
        // Computed on each read: a team theme when AppConfig.team is set, otherwise the blue color
        // theme.
        val default: Theme
            get() = if (AppConfig.team != null) Theme(AppConfig.team!!) else Theme(AppColor.blue)
    }

    @ColorInt
    fun colorWithAlpha(percent: Int): Int {
        // percent goes through ScreenUtils.percentToAlpha and replaces only the alpha of color,
        // keeping its RGB.
        return ColorUtils.setAlphaComponent(color, ScreenUtils.percentToAlpha(percent))
    }

    fun rippleMenuDrawable(checkedState: Boolean = false): Drawable {
        // The caller picks whether the highlight follows the checked or the selected state; no
        // pressed state is added either way.
        val attr = if (checkedState) {
            android.R.attr.state_checked
        } else {
            android.R.attr.state_selected
        }
        val background = ContextCompat.getColor(SportsApp.get, if (AppConfig.isDarkTheme) R.color.menu_item_background_dark else R.color.white)
        val ripple = colorWithAlpha(if (AppConfig.isDarkTheme) 31 else 13)
        val backgroundDrawable = ColorDrawable(background)

        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(attr), ColorDrawable(ripple))
        // With ripple support only the highlight state is added, so any other state has no
        // matching entry.
        if (!AlarmIconProvider.supportsRipple()) {
            drawable.addState(intArrayOf(), backgroundDrawable)
        }

        return drawable
    }

    fun rippleListDrawable(includeSelectedState: Boolean = false): Drawable {
        val background = ContextCompat.getColor(SportsApp.get, if (AppConfig.isDarkTheme) R.color.game_item_background_dark else R.color.white)
        val ripple = colorWithAlpha(if (AppConfig.isDarkTheme) 19 else 7)
        val highlight = colorWithAlpha(if (AppConfig.isDarkTheme) 19 else 7)

        val drawable = StateListDrawable()
        // StateListDrawable uses the first matching state set, so selected must be added before
        // the empty catch-all set or it would never win.
        if (includeSelectedState) {
            drawable.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(highlight))
        }
        if (AlarmIconProvider.supportsRipple()) {
            drawable.addState(intArrayOf(), RippleDrawable(ColorStateList.valueOf(ripple), ColorDrawable(background), null))
        } else {
            // Without ripple support, pressed gets the flat tinted color and every other state
            // gets the background.
            drawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(ripple))
            drawable.addState(intArrayOf(), ColorDrawable(background))
        }

        return drawable
    }

    @get:ColorInt
    val color: Int
        get() {
            // appColor wins when both fields are set; a team unknown to TeamRepo, or a null
            // teamId, ends at theme_blue.
            if (appColor != null) {
                return ContextCompat.getColor(SportsApp.get, appColor.color)
            }
            return TeamRepo.getTeam(teamId)?.colorInt
                    ?: ContextCompat.getColor(SportsApp.get, R.color.theme_blue)
        }
    @get:ColorInt
    val highlightColor: Int
        get() {
            // Light themes get 15 percent alpha, all others 10 percent.
            return if (isLight) colorWithAlpha(15) else colorWithAlpha(10)
        }
    val label: String
        get() {
            if (appColor != null) {
                return SportsApp.get.getString(appColor.label)
            }
            return TeamRepo.getTeam(teamId)?.name ?: SportsApp.get.getString(R.string.blue)
        }
    val isLight: Boolean
        get() {
            // True only for pink, gold or the team that isSuperLight matches.
            return appColor == AppColor.pink || appColor == AppColor.gold || isSuperLight
        }

    val isSuperLight: Boolean
        get() = teamId == 40
}
