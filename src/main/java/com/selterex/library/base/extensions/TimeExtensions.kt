package com.selterex.library.base.extensions

import com.selterex.library.base.repository.TimeZoneRepo
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate

/** The static forms of the time checks. Times are epoch ms, 0 meaning "never". */
object TimeExtensions {

    /** True when [time] lies more than [minutes] in the past, or never happened (0). */
    fun isOlderThan(time: Long, minutes: Int): Boolean =
        time <= 0L || DateTimeUtils.currentTimeMillis() - time > minutes * 60_000L

    /** True when [date] is before today in the user's zone. */
    fun hasPassed(date: LocalDate): Boolean = date.isBefore(LocalDate.now(TimeZoneRepo.instance.zone))
}

/** See [TimeExtensions.isOlderThan]. */
fun Long.isOlderThan(minutes: Int): Boolean = TimeExtensions.isOlderThan(this, minutes)

/**
 * True when the stored season data is stale: the last gameday status ([lastStatus], epoch ms) is
 * more than [minutes] old or was never stored (0), so the app has to initialize again.
 */
fun isSeasonOver(lastStatus: Long, minutes: Int): Boolean = TimeExtensions.isOlderThan(lastStatus, minutes)

/**
 * True when the start time is not known: a placeholder at midnight (00:00:00.000 in the offset the
 * server wrote it with) or in the far past (before 2000).
 */
val DateTime.isStartUnset: Boolean
    get() = year < 2000 || millisOfDay == 0

/** True when a start alert still makes sense: the start is known and more than 5 minutes ahead. */
fun DateTime.canNotifyStart(): Boolean = !isStartUnset && isAfter(DateTime.now().plusMinutes(5))
