package com.selterex.app.model

import android.content.Context
import com.selterex.app.SportsApp
import com.selterex.library.base.json.JsonParser
import com.squareup.moshi.JsonClass

/**
 * The user's choices, kept as one JSON value. Changes stay in memory until [save] is called, so a
 * caller may change several fields and save once.
 */
@JsonClass(generateAdapter = true)
class Settings(
    var theme: Theme = Theme.default,
    var darkTheme: Boolean = false,
    var showLogos: Boolean = true,
    var showLongTeamNames: Boolean = false,
    var showOdds: Boolean = true,
    var hideTodayScores: Boolean = false,
    var keepScreenOn: Boolean = false,
    var showHiddenFeatures: Boolean = false,
    var showPlayerPics: Boolean = false,
    var adWaterfalls: List<Waterfall> = emptyList(),
    /** Minutes before the start for a game start alert, the last one chosen. */
    var alarmTime: Int = 0,
    /** The last info item shown. */
    var infoItem: InfoItem? = null,
    /** Where TV channels show: "game_list", "game_screen", "game_screen_list" or "none". */
    var showTV: String = "game_screen_list",
    /** Where radio stations show, with the same values as [showTV]. */
    var showRadio: String = "game_screen_list",
    /** The game list's filters, chosen on the filter screen. */
    var gameFilters: List<GameFilter> = emptyList()
) {
    /**
     * Any other value, "none" included, shows TV nowhere; the same rule holds for radio below.
     */
    val showTvInGameList: Boolean
        get() = showTV == "game_list" || showTV == "game_screen_list"

    val showTvOnGameScreen: Boolean
        get() = showTV == "game_screen" || showTV == "game_screen_list"

    val showRadioInGameList: Boolean
        get() = showRadio == "game_list" || showRadio == "game_screen_list"

    val showRadioOnGameScreen: Boolean
        get() = showRadio == "game_screen" || showRadio == "game_screen_list"

    fun save() {
        // apply writes in the background; this in-memory instance already holds the change.
        prefs.edit().putString(KEY, JsonParser.toJson(this, Settings::class.java)).apply()
    }

    companion object {
        private const val KEY = "settings"

        /**
         * Goes through SportsApp.get, so settings cannot be read before the application's context
         * is attached.
         */
        private val prefs
            get() = SportsApp.get.getSharedPreferences("settings", Context.MODE_PRIVATE)

        /** Read once per process; a value that cannot be read gives the defaults. */
        @get:JvmName("instance")
        val instance: Settings by lazy {
            // Read once per process, so a value written outside save is not seen until restart. An
            // unreadable value gives defaults, and the next save overwrites it.
            prefs.getString(KEY, null)
                ?.let { runCatching { JsonParser.fromJson<Settings>(it, Settings::class.java) }.getOrNull() }
                ?: Settings()
        }

        /**
         * The same instance, for Java callers.
         */
        fun getInstance(): Settings = instance
    }
}
