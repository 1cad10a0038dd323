package com.selterex.library.base.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Runs [block] on the main thread while the owner is started: first [initialDelay] ms after each
 * start, then every [interval] ms, until the owner stops. The caller adds it with
 * `lifecycle.addObserver(...)`; [tag] names it in the log.
 */
class LifecycleTimer(
    private val lifecycle: Lifecycle,
    private val tag: String,
    private val interval: Long,
    private val initialDelay: Long,
    private val block: () -> Unit
) : LifecycleEventObserver {

    /**
     * Null while stopped; holds the running loop otherwise.
     */
    private var job: Job? = null

    /**
     * Other lifecycle events are ignored; the loop runs only between ON_START and ON_STOP.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> start()
            Lifecycle.Event.ON_STOP -> stop()
            else -> Unit
        }
    }

    private fun start() {
        // A second ON_START while the loop runs launches nothing new.
        if (job?.isActive == true) return
        Timber.d("timer %s: start, every %d ms", tag, interval)
        // lifecycle.coroutineScope is cancelled when the lifecycle is destroyed, which also ends
        // the loop.
        job = lifecycle.coroutineScope.launch(Dispatchers.Main) {
            // Waited again after every start, so resuming from the background never runs block at
            // once unless initialDelay is 0.
            delay(initialDelay)
            while (isActive) {
                block()
                // The interval counts from the end of block, so a slow block spreads the runs out.
                delay(interval)
            }
        }
    }

    private fun stop() {
        Timber.d("timer %s: stop", tag)
        // Cancelling interrupts the pending delay, so block does not run again after ON_STOP.
        job?.cancel()
        job = null
    }
}
