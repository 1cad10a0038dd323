/*
 * Feeds data messages straight into SportsMessagingService's onMessageReceived and checks what
 * follows. With the main or game screen in front, an in-app banner shows; with the app stopped, a
 * notification is posted. A score in a message updates the stored game. push creates a fresh
 * service for each message and copies each key-value pair into the RemoteMessage bundle. banner
 * and notifications read the outcome from the screen and from the notification manager's shadow.
 * Whether the app counts as in front depends on whether the test stopped the launched main screen
 * before pushing.
 */
package com.selterex.app.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.notification.SportsMessagingService
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.activities.SplashActivity
import com.selterex.library.base.repository.GameRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Pushes as Android hands them to the messaging service, with the app in front or not. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Before
    fun setUp() = TestSupport.pinClock()

    @After
    fun tearDown() {
        TestSupport.closeAll()
        TestSupport.finish()
    }

    /**
     * Each call builds and creates a new service, so nothing carries over between pushes except
     * what the app stores, such as the game repository.
     */
    private fun push(vararg data: Pair<String, String>) = Robolectric.buildService(SportsMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /**
     * Game 1203's touchdown: title and body give the banner text "Chiefs Touchdown\nKC 7, NYG 0",
     * and home_score 7 is what the repository keeps.
     */
    private val touchdown = arrayOf("game_id" to "1203", "type" to "score", "title" to "Chiefs Touchdown",
        "body" to "KC 7, NYG 0", "home_score" to "7", "away_score" to "0")

    /** The in-app banner's message and action on [screen], once it shows one. */
    private fun banner(screen: Activity): Pair<TextView, TextView> {
        // The banner appears only after the push is handled, so the test waits for the snackbar's
        // text view.
        TestSupport.waitFor { screen.findViewById<View>(R.id.snackbar_text) != null }
        return screen.findViewById<TextView>(R.id.snackbar_text) to screen.findViewById<TextView>(R.id.snackbar_action)
    }

    /**
     * Lists the notifications posted through the app's NotificationManager, as recorded by its
     * shadow.
     */
    private fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun pushWithTheAppInFrontShowsABannerThatOpensTheGameAndStoresTheScore() {
        val main = TestSupport.launchApp().get()
        push(*touchdown)

        val (text, action) = banner(main)
        assertEquals("Chiefs Touchdown\nKC 7, NYG 0", text.text.toString())
        // The score is stored by the time the banner shows, before the action is clicked.
        assertEquals(7, GameRepo.getGame(1203)!!.homeScore)
        assertEquals("View Game", action.text.toString())
        action.performClick()
        assertEquals(1203, TestSupport.awaitStarted(GameActivity::class.java).getIntExtra("gid", 0))
    }

    @Test
    fun pushWithTheAppInTheBackgroundPostsANotificationThatOpensTheGame() {
        // Launched, then paused and stopped, so the app is in the background when the push
        // arrives.
        TestSupport.launchApp().pause().stop()
        push(*touchdown)

        TestSupport.waitFor { notifications().isNotEmpty() }
        val notification = notifications().single()
        assertEquals("Chiefs Touchdown", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("KC 7, NYG 0", notification.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the intent inside the notification's PendingIntent; it opens the splash,
        // which leads to the main screen and then the game.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, open.component!!.className)
        TestSupport.show(SplashActivity::class.java, open)
        TestSupport.show(MainActivity::class.java, TestSupport.awaitStarted(MainActivity::class.java))
        assertEquals(1203, TestSupport.awaitStarted(GameActivity::class.java).getIntExtra("gid", 0))
    }

    @Test
    fun onTheGamesOwnScreenTheBannerHasNoViewGameAndOnlyKnownGamesAndHigherScoresCount() {
        val main = TestSupport.launchApp().pause().stop()
        val game = TestSupport.show(GameActivity::class.java, Intent(main.get(), GameActivity::class.java).putExtra("gid", 1203)).get()
        push(*touchdown)
        assertEquals(View.GONE, banner(game).second.visibility)

        // After a second of idling, the banner still shows the touchdown text, so a push for the
        // unknown game 99999 produced no banner.
        push("game_id" to "99999", "title" to "Unknown game", "home_score" to "9")
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Chiefs Touchdown\nKC 7, NYG 0", banner(game).first.text.toString())
        // Home score 3 is lower than the stored 7: the banner shows with an empty second line
        // because there is no body, but the stored score stays 7.
        push("game_id" to "1203", "title" to "Correction", "home_score" to "3")
        TestSupport.waitFor { banner(game).first.text == "Correction\n" }
        assertEquals(7, GameRepo.getGame(1203)!!.homeScore)
        // a higher score without the other one keeps the stored other score
        push("game_id" to "1203", "title" to "Field Goal", "home_score" to "10")
        TestSupport.waitFor { banner(game).first.text == "Field Goal\n" }
        // Home goes from 7 to 10, and the away score that was not sent stays at the stored 0.
        assertEquals(10 to 0, GameRepo.getGame(1203)!!.let { it.homeScore to it.awayScore })
    }

    @Test
    fun inTheBackgroundATeamPushOpensTheAppAndOnesWithoutContentOrGameShowNothing() {
        TestSupport.launchApp().pause().stop()
        // The first push has neither title nor body, and the second names an unknown game, so
        // neither may post a notification.
        push("game_id" to "1203", "type" to "score")
        push("game_id" to "99999", "title" to "Unknown game")
        // A notification would be posted from a background coroutine within this time.
        Thread.sleep(1000)
        assertEquals(0, notifications().size)
        // A push with team_id and no game_id is the only one here expected to post.
        push("team_id" to "14", "title" to "Chiefs News", "body" to "Roster move")

        TestSupport.waitFor { notifications().isNotEmpty() }
        val notification = notifications().single()
        assertEquals("Chiefs News", notification.extras.getString(Notification.EXTRA_TITLE))
        // The opening intent carries no "gid", so the notification opens the app and not a game
        // screen.
        assertFalse(shadowOf(notification.contentIntent).savedIntent.hasExtra("gid"))
    }
}
