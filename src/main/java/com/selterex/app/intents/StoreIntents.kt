package com.selterex.app.intents

import android.content.Intent
import android.net.Uri
import com.selterex.app.SportsApp
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/** Fills an intent that opens the app store (web addresses, which the store app also takes). */
object StoreIntents {
    /**
     * Web addresses, not market: links, so a device without the store app still opens them.
     */
    private const val STORE = "https://play.google.com/store"

    private val appName: String
        get() = SportsApp.get.getString(R.string.app_name)

    /**
     * The page is found by package name, so it follows whichever edition is installed.
     */
    private val appLink: String
        get() = "$STORE/apps/details?id=${SportsApp.get.packageName}"

    /** The store's results for the ad-free edition of this app. */
    fun adFree(intent: Intent) = view(intent, "$STORE/search?q=${Uri.encode("$appName ad free")}&c=apps")

    /** This app's store page, where it is rated. */
    fun rate(intent: Intent) = view(intent, appLink)

    /** Apps like this one (the store's results for its name). */
    fun otherApps(intent: Intent) = view(intent, "$STORE/search?q=${Uri.encode(appName)}&c=apps")

    /** A text with the app's name and store link, for the caller's chooser. */
    fun share(intent: Intent) {
        // The caller wraps this in its own chooser; ACTION_SEND with text/plain lets any text app
        // take it.
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, appName)
        intent.putExtra(Intent.EXTRA_TEXT, "$appName: $appLink")
    }

    private fun view(intent: Intent, url: String) {
        intent.action = Intent.ACTION_VIEW
        // The search queries were passed through Uri.encode, so spaces and symbols in the app name
        // keep the address whole.
        intent.data = Uri.parse(url)
    }
}
