package com.selterex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.SnackbarContentLayout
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
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        return Robolectric.buildActivity(MainActivity::class.java, awaitStarted(MainActivity::class.java)).setup()
    }

    /** Waits until an activity is started whose intent matches [match] (e.g. a browser's ACTION_VIEW) and returns it. */
    fun awaitIntent(match: (Intent) -> Boolean): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf(match)?.also { intent = it } != null }
        return intent!!
    }

    /** Opens a drawer screen as the user does, by its menu item (e.g. R.id.drawer_news). */
    fun openDrawerItem(main: MainActivity, itemId: Int) {
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(itemId, 0)
        waitFor { true }
    }

    /** The views of type [T] under [root], in layout order. */
    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    /** The texts shown under [root] (text views that are shown), in layout order. */
    fun texts(root: View): List<String> = views<TextView>(root).filter { it.isShown }.map { it.text.toString() }

    /** A list's row (scrolled to) that shows [text]. */
    fun row(list: RecyclerView, text: String): View {
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            waitFor { list.findViewHolderForAdapterPosition(i) != null }
            val view = list.findViewHolderForAdapterPosition(i)!!.itemView
            if (text in texts(view)) return view
        }
        error("no row shows $text")
    }

    /** The message of the snackbar shown on [activity], or null. */
    fun snackbar(activity: Activity): String? =
        views<SnackbarContentLayout>(activity.window.decorView).firstOrNull()?.messageView?.text?.toString()

    /** Pauses, stops and destroys the activities (newest first), whatever their state, so their ads end with the test. */
    fun close(controllers: List<ActivityController<*>>) = controllers.asReversed().forEach {
        runCatching { it.pause() }
        runCatching { it.stop() }
        runCatching { it.destroy() }
    }
}
