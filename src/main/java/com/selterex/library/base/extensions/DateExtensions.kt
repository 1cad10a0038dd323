package com.selterex.library.base.extensions

import android.content.Context
import android.text.format.DateFormat
import com.selterex.library.base.BaseLibrary
import com.selterex.library.base.R
import com.selterex.library.base.repository.TimeZoneRepo
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

// Dates and times are shown in the user's zone (TimeZoneRepo), in the device's language.

private fun DateTime.print(pattern: String): String =
    DateTimeFormat.forPattern(pattern).withZone(TimeZoneRepo.instance.zone).print(this)

/**
 * Today in the user's chosen zone, which can differ from the device's.
 */
private fun today(): LocalDate = LocalDate.now(TimeZoneRepo.instance.zone)

/** Short date, e.g. "Sep 13". */
@Suppress("UNUSED_PARAMETER")
fun DateTime.formatDate(context: Context): String = print("MMM d")

/** "7:00 PM", or "19:00" when the device uses the 24-hour clock. */
fun DateTime.formatTime(context: Context): String =
    print(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a")

/**
 * Moved to the user's zone before taking the date, so 23:30 UTC can count as tomorrow or still
 * today.
 */
fun DateTime.isToday(): Boolean = withZone(TimeZoneRepo.instance.zone).toLocalDate() == today()

/** The team schedule's date, with the weekday: "Sun, Sep 13". */
@Suppress("UNUSED_PARAMETER")
fun DateTime.toDateDisplay(context: Context): String = print("EEE, MMM d")

fun DateTime.toTimeDisplay(context: Context): String = formatTime(context)

/** A day's section header: "Today", "Yesterday", "Tomorrow" or "Sunday, Sep 13". */
fun LocalDate.formatForHeader(context: Context): String {
    // Compared by calendar day, so times of day don't matter.
    val today = today()
    return when (this) {
        today -> context.getString(R.string.date_today)
        today.minusDays(1) -> context.getString(R.string.date_yesterday)
        today.plusDays(1) -> context.getString(R.string.date_tomorrow)
        else -> toString("EEEE, MMM d")
    }
}

/** A day in a title: "Sun, Sep 13". */
@Suppress("UNUSED_PARAMETER")
fun LocalDate.formatForTitle(context: Context): String = toString("EEE, MMM d")

/** How long ago this was: "just now", "5 min ago", "2 h ago", or the date after a day. */
fun DateTime.formatElapsed(context: Context): String {
    // Whole minutes, floored: 119 s gives 1; a time in the future gives a negative value and shows
    // "just now".
    val minutes = (DateTimeUtils.currentTimeMillis() - millis) / 60_000
    return when {
        minutes < 1 -> context.getString(R.string.time_just_now)
        minutes < 60 -> context.getString(R.string.time_minutes_ago, minutes)
        // Hours are floored too: 119 min gives "1 h ago", 1439 min "23 h ago", and from 1440 on
        // the date is shown.
        minutes < 24 * 60 -> context.getString(R.string.time_hours_ago, minutes / 60)
        else -> formatDate(context)
    }
}

/** A news item's time, as [formatElapsed]. */
fun DateTime.toTimeText(): String = formatElapsed(BaseLibrary.context)
