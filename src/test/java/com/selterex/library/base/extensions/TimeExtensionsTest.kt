/*
 * Tests the time formatting and comparison helpers with the user's zone set to America/Chicago and
 * Joda's clock pinned to now. setUp stores the zone in TimeZoneRepo and fixes the clock. tearDown
 * restores the system clock so that other tests see real time. Every expected string depends on
 * both settings.
 */
package com.selterex.library.base.extensions

import com.selterex.library.base.BaseLibrary
import com.selterex.library.base.repository.TimeZoneRepo
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class TimeExtensionsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    // Sunday Sep 13 2026, 10 PM in Chicago, already Monday in UTC
    private val now = DateTime(2026, 9, 14, 3, 0, DateTimeZone.UTC)

    @Before
    fun setUp() {
        BaseLibrary.init(context)
        TimeZoneRepo.instance.saveTimeZone("America/Chicago")
        DateTimeUtils.setCurrentMillisFixed(now.millis)
    }

    @After
    fun tearDown() = DateTimeUtils.setCurrentMillisSystem()

    @Test
    fun formatsInTheUsersZone() {
        // Midnight UTC on the 14th is 19:00 on the 13th in Chicago, so the date reads Sep 13 and
        // the time 7:00 PM.
        val start = DateTime(2026, 9, 14, 0, 0, DateTimeZone.UTC)
        assertEquals("Sep 13", start.formatDate(context))
        assertEquals("Sep 13", formatDate(start, context))
        assertEquals("7:00 PM", start.formatTime(context))
        assertEquals("Sep 13, 7:00 PM", formatDateTime(start, context))
        assertEquals("Sun, Sep 13", start.toDateDisplay(context))
        assertTrue(start.isToday())
        // Five hours later is 00:00 on the 14th in Chicago, past the end of today.
        assertFalse(start.plusHours(5).isToday())

        ShadowSettings.set24HourTimeFormat(true)
        // The 24-hour setting changed above shows in toTimeDisplay. The 12-hour results earlier
        // ran before the switch.
        assertEquals("19:00", start.toTimeDisplay(context))
    }

    @Test
    fun headerAndTitleNameTheDayRelativeToToday() {
        // In the pinned zone, today is the 13th.
        val today = LocalDate(2026, 9, 13)
        assertEquals("Today", today.formatForHeader(context))
        assertEquals("Yesterday", today.minusDays(1).formatForHeader(context))
        assertEquals("Tomorrow", today.plusDays(1).formatForHeader(context))
        // Seven days ahead falls outside Yesterday, Today and Tomorrow, so it gets the full
        // weekday and date.
        assertEquals("Sunday, Sep 20", today.plusDays(7).formatForHeader(context))
        assertEquals("Sun, Sep 13", today.formatForTitle(context))
    }

    @Test
    fun elapsedTimeGoesFromMinutesToHoursToTheDate() {
        assertEquals("just now", now.minusSeconds(59).formatElapsed(context))
        assertEquals("5 min ago", now.minusMinutes(5).formatElapsed(context))
        assertEquals("2 h ago", now.minusMinutes(130).formatElapsed(context))
        // Two days back shows the date alone.
        assertEquals("Sep 11", now.minusDays(2).toTimeText())
    }

    @Test
    fun stalenessCountsNeverAsStale() {
        val ms = now.millis
        // A time of 0 counts as older than any limit, so a timestamp that was never set is stale.
        assertTrue(TimeExtensions.isOlderThan(0L, 75))
        assertFalse(TimeExtensions.isOlderThan(ms - 75 * 60_000L, 75))
        // Exactly 75 minutes ago is not older than 75, and one millisecond more is.
        assertTrue((ms - 75 * 60_000L - 1).isOlderThan(75))
        assertTrue(isSeasonOver(0L, 75))
        assertFalse(isSeasonOver(ms - 60_000L, 75))

        assertTrue(TimeExtensions.hasPassed(LocalDate(2026, 9, 12)))
        // Only dates before today count as passed.
        assertFalse(TimeExtensions.hasPassed(LocalDate(2026, 9, 13)))
    }

    @Test
    fun startAlertsNeedAKnownStartAheadOfNow() {
        // A start at local midnight counts as unset, and so does epoch 0.
        assertTrue(DateTime.parse("2026-09-20T00:00:00-05:00").isStartUnset)
        assertTrue(DateTime(0L).isStartUnset)
        assertFalse(DateTime.parse("2026-09-20T12:00:00-05:00").isStartUnset)

        assertTrue(now.plusMinutes(10).canNotifyStart())
        // Ten minutes ahead can notify and three cannot, so the lead needed lies between them. An
        // unset start never can.
        assertFalse(now.plusMinutes(3).canNotifyStart())
        assertFalse(DateTime.parse("2026-09-20T00:00:00-05:00").canNotifyStart())
    }
}
