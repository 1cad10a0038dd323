package com.selterex.app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.selterex.app.SportsApp
import com.selterex.library.base.json.JsonParser
import com.squareup.moshi.Types
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's own counters, flags and server values, each stored under its property's name. The
 * user's choices are in Settings.
 */
object AppPrefs {

    /**
     * Looked up on each access through SportsApp.get; no property works before the application's
     * context is attached.
     */
    private val prefs: SharedPreferences
        get() = SportsApp.get.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** Application starts, counted in SportsApp.onCreate. */
    var launchCount by Pref(0)
    /**
     * Milliseconds of the first start; 0 until SportsApp.onCreate stores it.
     */
    var firstLaunchTime by Pref(0L)

    var hideLogs by Pref(100)
    var defaultTab by Pref<String?>(null)
    /** Game count after which the game list gets its banner; -1 shows none. */
    var gameListRectanglePosition by Pref(-1)

    /** The server's clock at the last season or update answer, sent back as "since". */
    @set:JvmName("assignServerTime")
    var serverTime by Pref("")

    var openGameList by Pref(false)
    /** The drawer screen shown last ("news", "teams", "stand", "stats", "draft"); null for games. */
    var lastFragment by Pref<String?>(null)
    var gameViewCount by Pref(0)
    /** The id of the last server alert shown, so each is shown once. */
    var alertId by Pref<String?>(null)

    // the widget
    var isLive by Pref(false)
    var stateKey by Pref<String?>(null)

    /**
     * The private ones are reached through the get and set functions below.
     */
    private var resetMarker by Pref<String?>(null)
    private var fancyThemeOn by Pref(false)
    private var installedAt by Pref(0L)
    private var versionStored by Pref(0)
    private var teamNotificationBanner by Pref(true)
    private var adKeysJson by Pref<String?>(null)

    /**
     * The JSON adapter needs the parameterized type Map<String, String>; a bare Map class would
     * lose the key and value types.
     */
    private val adKeysType = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)

    /** Server ad unit keys by name; null when the server sent none. */
    var adKeys: Map<String, String>?
        get() = adKeysJson?.let { JsonParser.fromJson<Map<String, String>>(it, adKeysType) }
        set(value) {
            // Null stores no JSON, and adKeys then reads null again. The getter parses the JSON on
            // every read.
            adKeysJson = value?.let { JsonParser.toJson(it, adKeysType) }
        }

    fun setServerTime(time: String) {
        serverTime = time
    }

    fun getLastUpdated(): String = serverTime

    fun getResetVersion(): String? = resetMarker

    fun setResetVersion(version: String) {
        resetMarker = version
    }

    /**
     * True during the first start of the app until its first initialisation has stored the
     * version: later initialisations in that start (on resume) don't redo the first-start set-up.
     */
    fun isFirstLaunch(): Boolean = launchCount <= 1 && versionStored == 0

    fun setFancyTheme(fancy: Boolean) {
        fancyThemeOn = fancy
    }

    fun getInstallTime(): Long = installedAt

    fun setInstallTime(millis: Long) {
        installedAt = millis
    }

    fun getStoredVersion(): Int = versionStored

    fun setStoredVersion(version: Int) {
        versionStored = version
    }

    fun showTeamNotificationBanner(): Boolean = teamNotificationBanner

    fun setShowTeamNotificationBanner(show: Boolean) {
        teamNotificationBanner = show
    }

    /**
     * The same value as gameListRectanglePosition, where -1 shows no banner.
     */
    fun bannerAdMinGames(): Int = gameListRectanglePosition

    val buildInfo: BuildInfo
        get() = BuildInfo

    /**
     * versionCode is deprecated in favour of longVersionCode from API 28, hence the suppression.
     */
    object BuildInfo {
        /** The installed version code. */
        @Suppress("DEPRECATION")
        fun build(): Int = SportsApp.get.packageManager.getPackageInfo(SportsApp.get.packageName, 0).versionCode
    }

    /**
     * Each value is stored under its Kotlin property name, so renaming a property loses what it
     * stored. The default's type picks the preference type, and a null default means String.
     */
    private class Pref<T>(private val default: T) : ReadWriteProperty<AppPrefs, T> {

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: AppPrefs, property: KProperty<*>): T = with(thisRef.prefs) {
            // Example: Pref(0L) reads with getLong. A value of another type stored under that name
            // makes the read throw ClassCastException.
            when (default) {
                is Int -> getInt(property.name, default)
                is Long -> getLong(property.name, default)
                is Boolean -> getBoolean(property.name, default)
                else -> getString(property.name, default as String?)
            }
        } as T

        override fun setValue(thisRef: AppPrefs, property: KProperty<*>, value: T) {
            // apply writes to disk in the background; a read right after already sees the new
            // value.
            thisRef.prefs.edit().apply {
                // The value's own type picks the put call. Null goes to putString, which removes
                // the key, so reads return the default again.
                when (value) {
                    is Int -> putInt(property.name, value)
                    is Long -> putLong(property.name, value)
                    is Boolean -> putBoolean(property.name, value)
                    else -> putString(property.name, value as String?)
                }
            }.apply()
        }
    }
}
