package com.selterex.library.base.repository

import android.util.Xml
import com.selterex.library.base.BaseLibrary
import com.selterex.library.base.R
import org.joda.time.DateTimeZone
import org.xmlpull.v1.XmlPullParser
import java.util.Locale
import java.util.TimeZone

/**
 * The user's time zone for showing game times: a saved zone id, or "" for the device's zone.
 */
class TimeZoneRepo private constructor() {

    /**
     * "" when nothing was saved, the same as when the device's zone was chosen.
     */
    val timeZoneId: String
        get() = BaseLibrary.prefs.getString(KEY_TIME_ZONE, "") ?: ""

    /**
     * An empty id selects the device's zone again.
     */
    fun saveTimeZone(id: String) {
        BaseLibrary.prefs.edit().putString(KEY_TIME_ZONE, id).apply()
    }

    /** The saved zone, or the device's default when none is saved or the id is unknown. */
    val zone: DateTimeZone
        get() = timeZoneId.takeIf { it.isNotEmpty() }
            ?.let { runCatching { DateTimeZone.forID(it) }.getOrNull() }
            ?: DateTimeZone.getDefault()

    /** The zone's name from the app's list (R.raw.timezones), else the platform's, e.g. "Central Standard Time". */
    fun zoneDisplayName(zone: DateTimeZone): String =
        names[zone.id] ?: TimeZone.getTimeZone(zone.id).getDisplayName(false, TimeZone.LONG, Locale.getDefault())

    // <timezones><timezone id="America/Chicago">Central Time</timezone>...</timezones>
    private val names: Map<String, String> by lazy {
        // Ids missing from the file fall back to the platform name in zoneDisplayName.
        val map = HashMap<String, String>()
        BaseLibrary.context.resources.openRawResource(R.raw.timezones).use { input ->
            val parser = Xml.newPullParser()
            // A null encoding lets the parser detect it from the document.
            parser.setInput(input, null)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only <timezone> start tags count; every other element is skipped.
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "timezone") {
                    val id = parser.getAttributeValue(null, "id")
                    // nextText reads the element's text and moves to its end tag. A repeated id
                    // keeps the last name.
                    map[id] = parser.nextText()
                }
            }
        }
        // Read once, on the first lookup of a name.
        map
    }

    companion object {
        private const val KEY_TIME_ZONE = "time_zone"

        /**
         * The only instance, since the constructor is private.
         */
        val instance = TimeZoneRepo()
    }
}
