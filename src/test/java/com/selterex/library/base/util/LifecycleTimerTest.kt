/*
 * Drives a LifecycleTimer through lifecycle states using a hand-made LifecycleOwner and
 * Robolectric's main looper, counting ticks. The timings show the first tick 500 ms after the
 * owner starts, then one every 1000 ms. Stopping pauses ticks, starting again repeats the initial
 * delay, and destroying stops them for good.
 */
package com.selterex.library.base.util

import android.os.Looper.getMainLooper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LifecycleTimerTest {

    private class Owner : LifecycleOwner {
        /**
         * LifecycleRegistry lets the test set each state directly.
         */
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    /**
     * Advances the looper's clock by ms and runs the tasks that fall due.
     */
    private fun idleFor(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun ticksOnlyWhileStarted() {
        val owner = Owner()
        owner.registry.currentState = Lifecycle.State.CREATED
        var ticks = 0
        // Added while only CREATED, the timer ticks nothing until STARTED.
        owner.lifecycle.addObserver(LifecycleTimer(owner.lifecycle, "test", 1000, 500) { ticks++ })

        idleFor(2000)
        assertEquals(0, ticks)

        owner.registry.currentState = Lifecycle.State.STARTED
        idleFor(499)
        assertEquals(0, ticks)
        idleFor(1)
        assertEquals(1, ticks)
        idleFor(2000)
        // Ticks fall at 500, 1500 and 2500 ms after start, giving 3.
        assertEquals(3, ticks)

        // stopped: no ticks; started again: the initial delay comes first
        owner.registry.currentState = Lifecycle.State.CREATED
        idleFor(5000)
        assertEquals(3, ticks)
        owner.registry.currentState = Lifecycle.State.RESUMED
        idleFor(500)
        // RESUMED counts as started, and the first tick again waits 500 ms.
        assertEquals(4, ticks)

        owner.registry.currentState = Lifecycle.State.DESTROYED
        idleFor(5000)
        assertEquals(4, ticks)
    }
}
