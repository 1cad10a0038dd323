/*
 * Robolectric tests for ad placement: the app is launched against a test server whose JSON sets
 * the ad waterfalls or the interstitial flag. The adapters' log lines are read back from
 * ShadowLog, and their order shows which network was asked when. Each launched screen is added to
 * a list that tearDown destroys before the server, settings and test support are reset. The
 * interstitial tests seed launch count and first-launch time in AppPrefs, then open and close a
 * game screen by hand and check that nothing else is started.
 */
package com.selterex.app.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.AppConfig
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.views.GameView
import com.selterex.library.base.network.responses.AppUpdateResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Ads: the server's waterfalls order the networks, a network without an ad hands over to the next,
 * and the interstitial after a game screen. (The Verizon stand-in never has an ad; AdMob answers
 * only after a minute here, so it is never waited for.)
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Every controller launched in a test, so that tearDown can pause, stop and destroy each one.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @After
    fun tearDown() {
        // Screens go down before the server stops and the settings reset, so no screen keeps
        // working against a stopped server.
        screens.forEach { it.pause().stop().destroy() }
        TestSupport.stopServer()
        TestSupport.resetSettings()
        TestSupport.finish()
    }

    /**
     * Pins the clock before the server and the app start, so the app's first requests already see
     * the fixed time.
     */
    private fun launch(appJson: String): MainActivity {
        TestSupport.pinClock()
        TestSupport.startServer(appJson)
        // The controller goes into screens before its activity is returned, so it is destroyed
        // even if the test fails.
        return TestSupport.launchApp().also { screens += it }.get()
    }

    /** What [network]'s adapter logged, in order with the others. */
    private fun logged(network: String, message: String) =
        ShadowLog.getLogs().indexOfFirst { it.tag.startsWith(network) && it.msg.startsWith(message) }

    @Test
    fun serverWaterfallsOrderTheNetworksAndAnEmptyOneHandsOver() {
        // Natives list only Verizon and banners list MoPub, Verizon, then AdMob.
        val main = launch("""{"waterfalls": {"native": ["verizon"], "banner": ["mopub", "verizon", "admob"]}}""")
        val slot = main.findViewById<View>(R.id.bannerAdView)
        // No natives from Verizon: the list's bottom slot asks for a banner, Verizon first, then AdMob.
        TestSupport.waitFor { logged("AdMobAdapter", "requestAndDisplayBannerAd") >= 0 }
        // indexOfFirst gives -1 for a missing log, so "in 0 until" needs Verizon's failure to be
        // logged and to come before AdMob's banner request.
        assertTrue(logged("VerizonAdapter", "onFailed") in 0 until logged("AdMobAdapter", "requestAndDisplayBannerAd"))
        // No native request reached AdMob, because AdMob is not in the native waterfall.
        assertEquals(-1, logged("AdMobAdapter", "requestNativeAd"))
        // The banner slot stays shown once AdMob is asked for a banner.
        assertEquals(View.VISIBLE, slot.visibility)
    }

    @Test
    fun whenEveryNetworkFailsTheSlotIsGone() {
        val main = launch("""{"waterfalls": {"native": ["verizon"], "banner": ["verizon"]}}""")
        val slot = main.findViewById<View>(R.id.bannerAdView)
        // With Verizon the only network in both waterfalls, the slot ends up GONE.
        TestSupport.waitFor { slot.visibility == View.GONE }
        // The "request" prefix matches any AdMob request, so -1 means AdMob was never asked at
        // all.
        assertEquals(-1, logged("AdMobAdapter", "request"))
    }

    @Test
    fun interstitialRuleNeedsTheServersFlagFiveStartsAndAWeek() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        fun rule(interstitial: Boolean, starts: Int, days: Int): Boolean {
            // Only the server flag is set from the update; the other fields of the response are
            // left empty or default.
            AppConfig.applyUpdate(AppUpdateResponse("", showInterstitial = interstitial))
            AppPrefs.launchCount = starts
            // The extra minute puts the first launch just past the day count, e.g. 7 days gives 7
            // × 86,400,000 + 60,000 = 604,860,000 ms ago.
            AppPrefs.firstLaunchTime = System.currentTimeMillis() - days * day - 60_000
            return AppConfig.shouldShowRatePrompt
        }
        // Flag on, five starts and seven days give true; each of the next three cases drops just
        // one of these and gives false.
        assertTrue(rule(true, 5, 7))
        assertFalse(rule(false, 5, 7))
        assertFalse(rule(true, 4, 7))
        assertFalse(rule(true, 5, 6))
    }

    @Test
    fun closingAGameShowsNoInterstitialThatHasNotLoadedAlsoAfterASettingsRestart() {
        // Five starts and a first launch eight days ago meet the rule checked above, so only the
        // loading of the ad is left in question.
        AppPrefs.launchCount = 5
        AppPrefs.firstLaunchTime = System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L
        var main = launch("""{"showInterstitial": true}""")
        assertTrue(AppConfig.shouldShowRatePrompt)
        openAndCloseAGame(main)

        // The screen restarted by a setting skips the interstitial's set-up.
        TestSupport.openDrawerItem(main, R.id.drawer_settings, R.id.settingsList)
        main.findViewById<View>(R.id.keepScreenOnRow).performClick()
        // The setting starts a new MainActivity; it is built from the started intent and added to
        // screens for tearDown.
        main = Robolectric.buildActivity(MainActivity::class.java, TestSupport.awaitStarted(MainActivity::class.java)).setup().also { screens += it }.get()
        TestSupport.openDrawerItem(main, R.id.drawer_games, R.id.gameList)
        openAndCloseAGame(main)
    }

    /** Taps the first game of the list, and its screen closes (back) with its result. */
    private fun openAndCloseAGame(main: MainActivity) {
        // Waits until the list holds a GameView, since the games may be bound after the screen is
        // set up.
        val list = main.findViewById<RecyclerView>(R.id.gameList)
        TestSupport.waitFor { list.children.any { it is GameView } }
        list.children.first { it is GameView }.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The game screen must be started for a result with this code, so that closing it comes
        // back through the main screen's result handling.
        assertEquals(MainActivity.GAME_LIST_CLOSED_REQUEST_CODE, request.requestCode)
        // Takes the game's start out of the queue, so the final check sees only screens started
        // after the result comes back.
        shadowOf(main).nextStartedActivity
        val game = Robolectric.buildActivity(GameActivity::class.java, request.intent).setup()
        game.get().finish()
        // Hands the game's result code and intent back to the main screen, as Android would when
        // the game finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(game.get()).resultCode, shadowOf(game.get()).resultIntent)
        game.pause().stop().destroy()
        // No screen was started in answer to the result.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
