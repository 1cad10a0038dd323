package com.selterex.library.base.extensions

import android.graphics.Color
import androidx.annotation.ColorInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** "#RRGGBB" or "#AARRGGBB" to a colour. */
@ColorInt
fun String.toColor(): Int = Color.parseColor(this)

/** 1 -> "1st", 2 -> "2nd", 11 -> "11th", 23 -> "23rd". */
val Int.ordinalNumber: String
    get() = this.toString() + when {
        // Checked first, so 11, 12, 13, 111 and 112 end in "th". Negative values always get "th",
        // since % keeps the sign.
        this % 100 in 11..13 -> "th"
        this % 10 == 1 -> "st"
        this % 10 == 2 -> "nd"
        this % 10 == 3 -> "rd"
        else -> "th"
    }

/** Runs [block] on the main thread after [delayMs] ms, unless the scope is cancelled first. */
fun CoroutineScope.runDelayed(delayMs: Long, block: () -> Unit): Job = launch(Dispatchers.Main) {
    // delay is cancellable: cancelling the scope or the Job before it ends means block never runs.
    delay(delayMs)
    block()
}

/** As [runDelayed], with the scope as an argument; [timeDelay] is in ms. */
fun launchDelayed(scope: CoroutineScope, timeDelay: Long, block: () -> Unit): Job = scope.runDelayed(timeDelay, block)
