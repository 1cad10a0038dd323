/*
 * Defines the ten fixed theme colors and maps each entry to a color resource and a display-name
 * string resource through exhaustive when blocks, so adding an entry forces both mappings to be
 * written before the code compiles.
 */
package com.selterex.app.model

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

import com.sports.scores.football.schedule.kansas_city.chiefs.R

enum class AppColor {
    black, red, green,
    orange, brown, pink,
    purple, teal, gold,
    blue;

    /**
     * Resolved on each read; Theme.color turns this resource id into an actual color int through
     * ContextCompat.
     */
    @get:ColorRes
    val color: Int
        get() = when (this) {
            black -> R.color.theme_black
            red -> R.color.theme_red
            green -> R.color.theme_green
            orange -> R.color.theme_orange
            brown -> R.color.theme_brown
            pink -> R.color.theme_pink
            purple -> R.color.theme_purple
            teal -> R.color.theme_teal
            gold -> R.color.theme_gold
            blue -> R.color.theme_blue
        }

    /**
     * Theme.label resolves this string id when a theme uses a plain color rather than a team.
     */
    @get:StringRes
    val label: Int
        get() = when (this) {
            black -> R.string.black
            red -> R.string.red
            green -> R.string.green
            orange -> R.string.orange
            brown -> R.string.brown
            pink -> R.string.pink
            purple -> R.string.purple
            teal -> R.string.teal
            gold -> R.string.gold
            blue -> R.string.blue
        }
}
