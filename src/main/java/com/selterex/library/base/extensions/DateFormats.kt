package com.selterex.library.base.extensions

import android.content.Context
import org.joda.time.DateTime

// The top-level forms; the extension formatDate lives in DateExtensions.kt (same JVM signature).

/** Short date, e.g. "Sep 13", as [DateTime.formatDate]. */
fun formatDate(time: DateTime, context: Context): String = time.formatDate(context)

/** Date and time on one line, e.g. "Sep 13, 7:00 PM". */
fun formatDateTime(time: DateTime, context: Context): String =
    time.formatDate(context) + ", " + time.formatTime(context)
