package com.selterex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.activities.MainActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER activity (the splash), which
 * initialises the data and hands over to MainActivity; prints the view tree and saves a PNG.
 * Not a test (surefire's default includes skip the name); run it with
 *   mvn -q test-compile exec:exec@run-app [-Dapp.screen=news|teams|standings|stats|draft|settings|<game id>]
 * With the data server stand-in running (README) the app also takes its live scores.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    /**
     * The application Robolectric built from the manifest.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A JUnit test only so the Robolectric runner sets up Android; main below runs it.
     */
    @Test
    fun launch() {
        // Robolectric runs no <provider>: do the host's part for Picasso
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // An empty value keeps the screen the main activity opens with.
        val screen = System.getProperty("app.screen", "").orEmpty()
        // Limited to this app's package so another launcher activity is never picked.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws when the manifest has no launcher activity.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(info.packageName, info.name)
        // A numeric screen is taken as a game id and passed in the "gid" extra, which the splash
        // hands on.
        screen.toIntOrNull()?.let { launch.putExtra("gid", it) }
        // Robolectric does not start the activities the splash starts; they are only recorded, so
        // each is built from its captured intent.
        Robolectric.buildActivity(Class.forName(info.name).asSubclass(AppCompatActivity::class.java), launch).setup()

        var activity: AppCompatActivity = Robolectric.buildActivity(MainActivity::class.java, awaitStarted(MainActivity::class.java)).setup().get()
        when (screen) {
            "news", "teams", "standings", "stats", "draft", "settings" -> {
                // The drawer item's id is found by the name drawer_<screen>.
                val id = app.resources.getIdentifier("drawer_$screen", "id", app.packageName)
                activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
            }
            else -> if (screen.toIntOrNull() != null) {
                // The game screen is opened by the main activity; its intent is taken the same
                // way.
                activity = Robolectric.buildActivity(GameActivity::class.java, awaitStarted(GameActivity::class.java)).setup().get()
            }
        }
        // The screen's fetches must finish before the tree is printed and drawn.
        settle()
        val root = activity.window.decorView
        dump(root, 0)
        val png = File(System.getProperty("app.screenshot", "target/app-screenshot.png"))
        // The bitmap has the laid-out size of the window's root view.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${root.width}x${root.height}: ${png.absolutePath}")
    }

    /** Runs the main looper (background work posts back to it) until [cls] is started. */
    private fun awaitStarted(cls: Class<*>): Intent {
        // Gives up after 60 seconds of real time.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            // Runs what background threads posted to the main looper.
            shadowOf(getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so intents of other activities
            // are dropped on the way.
            val next = shadowOf(app).nextStartedActivity
            if (next?.component?.className == cls.name) return next
            // Leaves real time for background threads between polls.
            Thread.sleep(50)
        }
        // Fails the run when the activity never started.
        error("${cls.simpleName} was not started")
    }

    /** Lets fetches and delayed posts of the screen finish. */
    private fun settle() {
        // 40 rounds advance the looper 4 seconds and take about 2 seconds of real time.
        repeat(40) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    private fun dump(v: View, depth: Int) {
        // Views whose id has no resource entry name print without an id instead of throwing.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        // Newlines are escaped so each view stays on one output line.
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"${it.toString().replace("\n", "\\n")}\"" } ?: ""
        // Hidden views are left out, together with all their children.
        if (v.visibility == View.VISIBLE)
            println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text +
                " [${v.left},${v.top} ${v.width}x${v.height}]")
        if (v is ViewGroup && v.visibility == View.VISIBLE) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // JUnitCore runs the class with the Robolectric runner named in @RunWith.
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit code is 0 only when launch succeeded; failures print their traces first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
