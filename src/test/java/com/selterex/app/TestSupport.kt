package com.selterex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.SplashActivity
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.Socket
import java.net.URL
import java.time.Duration

/** What the app's tests share: the data server stand-in, a pinned clock, and waiting for the app. */
object TestSupport {
    /** Sunday of Week 14, during the Kansas City game 1203 (kick-off 16:05 ET). */
    const val NOW = "2026-12-13T17:30:00-05:00"

    private var server: Process? = null

    /** The port of the app's `server_url` setting, where the stand-in listens. */
    private val port: Int
        get() = URL(RuntimeEnvironment.getApplication().getString(R.string.server_url)).port

    /** Starts the data server stand-in with the test clock, unless it is already listening. */
    fun startServer() {
        if (listening()) return
        val script = File("stubs/server/data_server.py").absolutePath
        server = ProcessBuilder("python3", script, "--port", "$port", "--now", NOW).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        server!!.inputStream.bufferedReader().readLine()
        check(listening()) { "the data server did not start" }
    }

    /** Stops the data server that [startServer] started, so fetches fail as offline. */
    fun stopServer() {
        server?.run { destroy(); waitFor() }
        server = null
    }

    private fun listening() = runCatching { Socket("localhost", port).close() }.isSuccess

    /** The app's clock (joda) at [NOW], or another time. */
    fun pinClock(time: String = NOW) = DateTimeUtils.setCurrentMillisFixed(DateTime.parse(time).millis)

    fun unpinClock() = DateTimeUtils.setCurrentMillisSystem()

    /** Runs the main looper, where background work posts its results, until [done] holds. */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Waits until [cls] is started and returns the intent that starts it. */
    fun awaitStarted(cls: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component?.className == cls.name }?.also { intent = it } != null }
        return intent!!
    }

    /** Opens the app as the launcher does and returns the main screen that the splash hands over to. */
    fun launchApp(configure: Intent.() -> Unit = {}): ActivityController<MainActivity> {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java).apply(configure)
        show(SplashActivity::class.java, launch)
        return show(MainActivity::class.java, awaitStarted(MainActivity::class.java))
    }

    private val shown = mutableListOf<ActivityController<*>>()

    /** Creates [cls] with [intent] and brings it to the front, as Android does with a started activity; [closeAll] ends it. */
    fun <T : Activity> show(cls: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { shown += it }

    /** Ends the screens that [show] and [launchApp] opened, each from where it got to, so no ad callback outlives the test. */
    fun closeAll() {
        shown.asReversed().forEach { screen ->
            val state = (screen.get() as ComponentActivity).lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop()
            if (state != Lifecycle.State.DESTROYED) screen.destroy()
        }
        shown.clear()
    }
}
