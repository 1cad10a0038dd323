package com.selterex.library.base.repository

import com.selterex.library.base.BaseLibrary
import org.joda.time.DateTimeZone
import java.util.Locale
import java.util.TimeZone

/**
 * The user's time zone for showing game times: a saved zone id, or "" for the device's zone.
 */
class TimeZoneRepo private constructor() {

    val timeZoneId: String
        get() = BaseLibrary.prefs.getString(KEY_TIME_ZONE, "") ?: ""

    fun saveTimeZone(id: String) {
        BaseLibrary.prefs.edit().putString(KEY_TIME_ZONE, id).apply()
    }

    /** The saved zone, or the device's default when none is saved or the id is unknown. */
    val zone: DateTimeZone
        get() = timeZoneId.takeIf { it.isNotEmpty() }
            ?.let { runCatching { DateTimeZone.forID(it) }.getOrNull() }
            ?: DateTimeZone.getDefault()

    /** A readable name such as "Central Standard Time". */
    fun zoneDisplayName(zone: DateTimeZone): String =
        TimeZone.getTimeZone(zone.id).getDisplayName(false, TimeZone.LONG, Locale.getDefault())

    companion object {
        private const val KEY_TIME_ZONE = "time_zone"

        val instance = TimeZoneRepo()
    }
}
