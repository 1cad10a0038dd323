package com.selterex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.selterex.app.ads.AdController
import com.selterex.app.model.Settings
import com.google.android.material.snackbar.SnackbarContentLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.SplashActivity
import com.selterex.app.ui.views.GameView
import com.selterex.library.base.network.responses.AppUpdateResponse
import com.selterex.library.base.repository.GameRepo
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.time.Duration

/** What the app's tests share: the data server stand-in, a pinned clock, and waiting for the app. */
object TestSupport {
    /** Sunday of Week 14, during the Kansas City game 1203 (kick-off 16:05 ET). */
    const val NOW = "2026-12-13T17:30:00-05:00"

    /**
     * The process this object started; null when the server was already running or after
     * stopServer.
     */
    private var server: Process? = null
    /**
     * The temporary data copy, deleted by stopServer.
     */
    private var data: File? = null

    /** The port of the app's `server_url` setting, where the stand-in listens. */
    private val port: Int
        get() = URL(RuntimeEnvironment.getApplication().getString(R.string.server_url)).port

    /**
     * Starts the data server stand-in with the test clock, unless it is already listening. With
     * [appJson], it serves a copy of its data whose `app.json` (the app's remote settings) is that.
     */
    fun startServer(appJson: String? = null) {
        // Returns at once when something already listens on the port.
        if (listening()) return
        // A path relative to the working directory, so tests run from the project root.
        val script = File("stubs/server/data_server.py").absolutePath
        // --now gives the server the same clock that pinClock gives the app.
        val args = mutableListOf("python3", script, "--port", "$port", "--now", NOW)
        if (appJson != null) {
            // A temporary copy is changed, so the data in stubs/server/data stays as it is.
            data = Files.createTempDirectory("server-data").toFile().also {
                File("stubs/server/data").copyRecursively(it)
                File(it, "app.json").writeText(appJson)
                args += listOf("--data", it.path)
            }
        }
        // stderr is merged into stdout, so reading one stream is enough.
        server = ProcessBuilder(args).redirectErrorStream(true).start()
        // Destroys the server when the JVM exits, even if stopServer is never called.
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        // Blocks until the server prints its first line, which is taken as its start; check then
        // confirms that the port answers.
        server!!.inputStream.bufferedReader().readLine()
        check(listening()) { "the data server did not start" }
    }

    /** Stops the data server that [startServer] started, so fetches fail as offline. */
    fun stopServer() {
        // waitFor lets the port come free before another start.
        server?.run { destroy(); waitFor() }
        server = null
        // Only the copy made by startServer is removed; null when the checked-in data was served.
        data?.deleteRecursively()
        data = null
    }

    /**
     * Listening means a connection to localhost on the port succeeds.
     */
    private fun listening() = runCatching { Socket("localhost", port).close() }.isSuccess

    /** The app's clock (joda) at [NOW], or another time. */
    fun pinClock(time: String = NOW) = DateTimeUtils.setCurrentMillisFixed(DateTime.parse(time).millis)

    /**
     * Ends a test: the clock runs again, and what the app posted to the main looper arrives (the
     * repos' LiveData outlive the test, and one left with a post pending never posts again).
     */
    fun finish() {
        // Lets the joda clock run on system time again after pinClock.
        DateTimeUtils.setCurrentMillisSystem()
        // Delivers the pending LiveData posts before the next test begins.
        shadowOf(getMainLooper()).idle()
    }

    /** Puts back the settings and server config that tests change: these objects outlive a test. */
    fun resetSettings() {
        // An empty serverTime, with every other field at its default.
        AppConfig.applyUpdate(AppUpdateResponse(""))
        // A fresh Settings holds the defaults that the shared instance is set back to.
        val defaults = Settings()
        Settings.instance.apply {
            theme = defaults.theme
            darkTheme = defaults.darkTheme
            keepScreenOn = defaults.keepScreenOn
            showTV = defaults.showTV
            showOdds = defaults.showOdds
            showHiddenFeatures = defaults.showHiddenFeatures
            adWaterfalls = defaults.adWaterfalls
            // Stores the restored values, so a later read from storage sees them too.
            save()
        }
        // The ad controller reads the restored waterfalls again.
        AdController.refreshWaterfalls()
    }

    /** Runs the main looper, where background work posts its results, until [done] holds. */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // A timeout measured in real time, not looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Moves the looper clock 10 ms ahead, so delayed posts also run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
            // Checked before the timeout, so a condition met on the last round still counts.
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // Leaves real time for background threads to post their results.
            Thread.sleep(20)
        }
    }

    /** Waits until [cls] is started and returns the intent that starts it. */
    fun awaitStarted(cls: Class<out Activity>): Intent {
        var intent: Intent? = null
        // Intents of other activities are removed from the queue while waiting and are lost.
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component?.className == cls.name }?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Picks [item] (e.g. R.id.drawer_news) in [main]'s drawer as a tap does, and waits until the
     * screen it opens is shown (and that screen's [view], if given): the swap is a coroutine and a
     * fragment commit, and until both ran the old screen is there.
     */
    fun openDrawerItem(main: MainActivity, item: Int, view: Int = View.NO_ID) {
        val navigation = main.findViewById<NavigationView>(R.id.navigationView)
        navigation.menu.performIdentifierAction(item, 0)
        // The checked item changes only once the drawer's coroutine has run.
        waitFor { navigation.checkedItem?.itemId == item }
        // Runs the fragment commit now instead of waiting for the looper.
        main.supportFragmentManager.executePendingTransactions()
        // Read after the commit, so this is the new screen's view.
        val shown = screen(main)
        waitFor { shown.isShown && (view == View.NO_ID || shown.findViewById<View>(view)?.isShown == true) }
    }

    /** The view of the screen (fragment) that [main] shows, where ids such as R.id.emptyView that several screens use are looked up. */
    fun screen(main: MainActivity): View = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()

    /** Opens the splash as the launcher does and returns the intent that it starts the main screen with. */
    fun runSplash(configure: Intent.() -> Unit = {}): Intent {
        // The class is set explicitly; configure runs last, so it can add extras or flags.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java).apply(configure)
        // Recorded in shown, so closeAll ends the splash too.
        show(SplashActivity::class.java, launch)
        return awaitStarted(MainActivity::class.java)
    }

    /** Opens the app as the launcher does and returns the main screen that the splash hands over to. */
    fun launchApp(configure: Intent.() -> Unit = {}): ActivityController<MainActivity> =
        show(MainActivity::class.java, runSplash(configure))

    /**
     * Every controller opened through show, oldest first, until closeAll.
     */
    private val shown = mutableListOf<ActivityController<*>>()

    /** Creates [cls] with [intent] and brings it to the front, as Android does with a started activity; [closeAll] ends it. */
    fun <T : Activity> show(cls: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { shown += it }

    /** Ends the screens that [show] and [launchApp] opened, so no ad callback outlives the test. */
    fun closeAll() {
        // Ended newest first, then the list is emptied for the next test.
        close(shown)
        shown.clear()
    }

    /** The answer of the data server stand-in to [path] (e.g. "game/1203"). */
    fun serverGet(path: String): String =
        URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path).readText()

    /** Every row of [list] as the user sees it on scrolling: each item bound into a new row by the list's own adapter. */
    fun rows(list: RecyclerView): List<View> {
        // The adapter's real holder type is unknown here; the cast lets any holder be bound.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A new holder for each position, so no row reuses another row's view. Rows are not
        // attached to the list.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { row -> adapter.bindViewHolder(row, it) }.itemView }
    }

    /** The texts of the visible text views in [view], in layout order. */
    fun texts(view: View): List<String> = when {
        // Covers both INVISIBLE and GONE views, together with their children.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The game list's row of the game [id]: the one that names both its teams. */
    fun gameRow(rows: List<View>, id: Int): View? {
        // Throws when the game is not stored or either team is missing.
        val game = GameRepo.getGame(id)!!
        // startsWith is used because a row may show more than the bare team name.
        return rows.filterIsInstance<GameView>().firstOrNull { row ->
            texts(row).let { t -> t.any { it.startsWith(game.homeTeam!!.name) } && t.any { it.startsWith(game.awayTeam!!.name) } }
        }
    }

    /** Waits until an activity is started whose intent matches [match] (e.g. a browser's ACTION_VIEW) and returns it. */
    fun awaitIntent(match: (Intent) -> Boolean): Intent {
        var intent: Intent? = null
        // Intents that do not match are removed from the queue while waiting.
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf(match)?.also { intent = it } != null }
        return intent!!
    }

    /** The views of type [T] under [root], in layout order. */
    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /**
     * Pre-order: each view comes before its children, in child order.
     */
    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    /** The texts shown under [root] (text views that are shown), in layout order. */
    fun shownTexts(root: View): List<String> = views<TextView>(root).filter { it.isShown }.map { it.text.toString() }

    /** A list's row (scrolled to) that shows [text]. */
    fun row(list: RecyclerView, text: String): View {
        // The list binds only rows near the screen, so each position is scrolled to before it is
        // read.
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            // The holder exists only after the scroll has been laid out.
            waitFor { list.findViewHolderForAdapterPosition(i) != null }
            val view = list.findViewHolderForAdapterPosition(i)!!.itemView
            if (text in shownTexts(view)) return view
        }
        // Fails when no row shows exactly that text.
        error("no row shows $text")
    }

    /** The message of the snackbar shown on [activity], or null. */
    fun snackbar(activity: Activity): String? =
        views<SnackbarContentLayout>(activity.window.decorView).firstOrNull()?.messageView?.text?.toString()

    /** Pauses, stops and destroys the activities (newest first), whatever their state, so their ads end with the test. */
    fun close(controllers: List<ActivityController<*>>) = controllers.asReversed().forEach {
        // Each step runs even when an earlier one throws, so an activity already paused or stopped
        // is still destroyed.
        runCatching { it.pause() }
        runCatching { it.stop() }
        runCatching { it.destroy() }
    }
}
