/*
 * Runs a home-screen collection widget that lists games. onUpdate builds the full layout for each
 * widget id, binds the list to SportsWidgetService, and wires header and empty-view clicks to
 * SplashActivity. It also routes list-item taps and refresh clicks back to this provider as
 * broadcasts. A repeating wall-clock alarm re-sends the update action, at an interval picked from
 * the current games: 2 minutes while any game is live, 15 minutes when games are upcoming,
 * otherwise 12 hours. onReceive reschedules that alarm when the live state flips, refreshes data
 * on a background coroutine or just redraws, and falls back to a full onUpdate when the saved
 * state key no longer matches. State is shared through the companion fields and through
 * AppPrefs.isLive and AppPrefs.stateKey.
 */
package com.selterex.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.selterex.app.SportsApp
import com.selterex.app.SportsApp.Companion.appContext
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.SplashActivity
import com.selterex.app.utils.ConnectionChecker
import com.selterex.app.utils.ThemeColorPicker
import com.selterex.library.base.coroutines.AppDispatchers
import com.selterex.library.base.extensions.formatElapsed
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SportsWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * Holds the last widget id that onUpdate iterated or that arrived as a positive extra. It
         * stays -1 until then, and pushWidgetUpdate sends its header views only to this id.
         */
        var currentWidgetId: Int = -1
            private set

        /** Each broadcast gets a new provider, so the running refresh is kept here. */
        private var updateJob: Job? = null
    }

    /**
     * Each of these three values is picked once, when the provider instance is constructed, from a
     * dark/light pair.
     */
    @DrawableRes
    private val backgroundRes: Int = ThemeColorPicker.pickDrawable(R.drawable.widget_background_dark,
            R.drawable.widget_background_light)

    @ColorInt
    private val scoreColor: Int = ThemeColorPicker.pickColor(R.color.game_score_dark,
            R.color.game_score_light)

    @ColorInt
    private val recordColor: Int = ThemeColorPicker.pickColor(R.color.game_record_dark,
            R.color.game_record_light)

    /**
     * Finds the alarm through an equal PendingIntent: same component, action and request code 107,
     * which is why scheduling and cancelling both go through createUpdatePendingIntent.
     */
    private fun cancelAlarm() {
        getAlarmManager().cancel(createUpdatePendingIntent(SportsApp.appContext()))
    }

    /**
     * Used after a game tap. It stores the new live flag so that the flip check in onReceive sees
     * no change and does not reschedule a second time.
     */
    private fun refreshWidgetAndSchedule(context: Context, intent: Intent?) {
        pushWidgetUpdate(context, intent)

        val games = SportsRemoteViewFactory.games()
        val hasLiveGames = SportsRemoteViewFactory.hasLiveGames(games)
        val hasUpcomingGames = SportsRemoteViewFactory.hasUpcomingGames(games)

        // The first matching branch wins, so live plus upcoming games gives 2 * 60 * 1000 = 120000
        // ms, not 15 minutes.
        scheduleAlarm(
                when {
                    hasLiveGames -> 2 * 60 * 1000L // 2 minutes
                    hasUpcomingGames -> 15 * 60 * 1000L // 15 minutes
                    else -> 12 * 60 * 60 * 1000L // 12 hours
                }
        )
        AppPrefs.isLive = hasLiveGames
    }

    private fun createUpdatePendingIntent(context: Context): PendingIntent {
        val refreshIntent = Intent(context, SportsWidgetProvider::class.java).apply {
            action = "com.sports.schedules.intent.action.UPDATE_WIDGET"
        }
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 107, so repeated
        // scheduling replaces the alarm instead of adding a new one.
        return PendingIntent.getBroadcast(appContext(), 107, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getAlarmManager(): AlarmManager =
            appContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Combines the header title, theme colour and live flag, e.g. "<title> • <app
     * name>-<color>-true". onUpdate saves it, and onReceive compares against it to detect changes
     * that need a full rebuild.
     */
    private fun buildStateKey(): String = "${buildHeaderTitle()}-${Settings.getInstance().theme.color}-${AppPrefs.isLive}"

    private fun buildHeaderTitle(): String {
        // A blank factory title (empty or whitespace only) falls back to "This Week's Games". The
        // bullet and the app name are always appended.
        return (if (SportsRemoteViewFactory.title().isBlank()) "This Week's Games" else SportsRemoteViewFactory.title()) +
                " \u2022 " + ThemeColorPicker.getString(
                R.string.app_name)
    }

    /**
     * Does a full rebuild by calling onUpdate with every widget id registered for this provider
     * class. Any exception is logged and swallowed.
     */
    private fun notifyUpdateWidget(context: Context) {
        Timber.i("notifyUpdateWidget")
        // Update widget.
        try {
            val mgr = AppWidgetManager.getInstance(context)
            val cn = ComponentName(context, javaClass)


            onUpdate(context,
                    mgr,
                    mgr.getAppWidgetIds(cn))

        } catch (e: Exception) {
            Timber.w(e, "notifyUpdateWidgetList")
        }
    }

    /**
     * Does a partial update: it asks each widget's list to reload from its RemoteViewsService,
     * then pushes the background, header and refresh text.
     */
    private fun pushWidgetUpdate(context: Context, intent: Intent?) {
        Timber.i("notifyUpdateWidgetList...")
        try {
            // Update widget.
            val mgr = AppWidgetManager.getInstance(context)
            val cn = ComponentName(context, javaClass)
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.listView)

            // Update header text.
            val rv = RemoteViews(appContext().packageName, R.layout.view_widget)
            // getInt returns 0 when the extra is missing. Because only positive ids are kept, a
            // missing or invalid id leaves the previously recorded widget as the target.
            val appWidgetId = if (intent?.extras != null) {
                intent.extras!!.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
            } else {
                AppWidgetManager.INVALID_APPWIDGET_ID
            }
            if (appWidgetId > 0) {
                currentWidgetId = appWidgetId
            }
            bindWidgetViews(rv)
            mgr.updateAppWidget(currentWidgetId, rv)
        } catch (e: Exception) {
            Timber.w(e, "notifyUpdateWidgetList")
        }
    }

    /**
     * Cancelling first leaves only one schedule in place. RTC uses wall-clock time and does not
     * wake the device, so with 120000 ms the first fire comes at now + 120000 and repeats every
     * 120000 ms.
     */
    private fun scheduleAlarm(millis: Long) {
        cancelAlarm()

        val alarmMgr = getAlarmManager()
        alarmMgr.setRepeating(
                AlarmManager.RTC, System.currentTimeMillis() + millis, millis, createUpdatePendingIntent(appContext())
        )
    }

    private fun bindWidgetViews(rv: RemoteViews) {
        // Background
        rv.setImageViewResource(R.id.widgetBackground, backgroundRes)

        // Header text
        rv.setTextViewText(R.id.headerTitleView, buildHeaderTitle())
        rv.setTextColor(R.id.headerTitleView, scoreColor)

        // Refresh text
        rv.setTextColor(R.id.refreshView, recordColor)
        // The elapsed text is computed from the factory's last update time each time the views are
        // bound, so it only changes on a redraw.
        rv.setTextViewText(R.id.refreshView, "Refreshed " +
                SportsRemoteViewFactory.lastUpdated().formatElapsed(appContext()))
    }

    /**
     * Runs when the last widget is removed: it stops any in-flight refresh and the repeating
     * alarm.
     */
    override fun onDisabled(context: Context?) {
        updateJob?.cancel()
        cancelAlarm()

        super.onDisabled(context)
    }

    /**
     * Runs when the first widget is added. Resetting isLive to false means the first broadcast
     * that finds live games counts as a flip and shortens the interval.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        AppPrefs.isLive = false
        scheduleAlarm(15 * 60 * 1000L) // 15 minutes
    }

    override fun onReceive(context: Context, intent: Intent?) {
        Timber.d("onReceive: ${intent?.action}")
        if (intent != null) {
            // Broadcasts without an action return here, before super, so AppWidgetProvider never
            // dispatches them.
            if (intent.action == null) return
            when (intent.action) {
                "com.sports.schedules.intent.action.GAME_TAP" -> {
                    // A missing gid reads as 0 and is not forwarded, so SplashActivity then starts
                    // without a game id.
                    val gid = intent.getIntExtra("gid", 0)
                    val actionIntent = Intent(context,
                            SplashActivity::class.java)
                    if (gid > 0) {
                        actionIntent.putExtra("gid", gid)
                    }
                    // The game id as request code: with 0 this would be the header's PendingIntent
                    // (an equal intent), which is handed back with its own extras, without the gid.
                    val pIntent = PendingIntent.getActivity(context, gid, actionIntent, 0)
                    pIntent.send()

                    // Runs before the generic block below; that block still handles GAME_TAP
                    // again.
                    refreshWidgetAndSchedule(context, intent)
                }
            }

            // The base class dispatches the standard widget actions, e.g. APPWIDGET_UPDATE to
            // onUpdate and ENABLED/DISABLED to onEnabled/onDisabled.
            super.onReceive(context, intent)

            if (intent.action == "com.sports.schedules.intent.action.UPDATE_WIDGET" ||
                    intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
                    intent.action == "com.sports.schedules.intent.action.GAME_TAP") {
                val games = SportsRemoteViewFactory.games()
                val hasLiveGames = SportsRemoteViewFactory.hasLiveGames(games)
                val hasUpcomingGames = SportsRemoteViewFactory.hasUpcomingGames(games)
                // The alarm is rescheduled only when the live state flips, so a running schedule
                // is not restarted on every broadcast. For example, isLive is false and live games
                // appear, which switches to 2 minutes.
                if (hasLiveGames != AppPrefs.isLive) {
                    scheduleAlarm(
                            when {
                                hasLiveGames -> 2 * 60 * 1000L // 2 minutes
                                hasUpcomingGames -> 15 * 60 * 1000L // 15 minutes
                                else -> 12 * 60 * 60 * 1000L // 12 hours
                            }
                    )
                    AppPrefs.isLive = hasLiveGames
                }
                // Data is fetched from the network only for an explicit update action or while
                // games are live, and only when connected. Otherwise the widget is redrawn from
                // the data already held.
                if ((intent.action == "com.sports.schedules.intent.action.UPDATE_WIDGET" || hasLiveGames) &&
                        ConnectionChecker.isConnected()) {
                    // Cancelling the stored job keeps at most one refresh running across provider
                    // instances.
                    updateJob?.cancel()
                    updateJob = CoroutineScope(AppDispatchers.background()).launch {
                        SportsRemoteViewFactory.refresh()
                        // Runs after onReceive has returned, so it uses the application context
                        // rather than the broadcast's context.
                        pushWidgetUpdate(appContext(), intent)
                    }
                } else {
                    pushWidgetUpdate(context, intent)
                }
                // Rebuilds every widget when the title, theme colour or live flag differs from the
                // key saved by the last onUpdate.
                if (AppPrefs.stateKey != buildStateKey()) {
                    notifyUpdateWidget(context)
                }
            }
        }
    }

    /**
     * Builds the complete widget for each id. A null id array skips the loop and only calls super.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        Timber.i("onUpdate ctx=$context, pkg=${appContext().packageName}, ids=${appWidgetIds?.size}")
        appWidgetIds?.forEach { appWidgetId ->
            Timber.i("onUpdate appWidgetId: $appWidgetId")

            // With several widgets, the last id in the array remains the current one.
            currentWidgetId = appWidgetId

            // Set up the intent that points to the SportsWidgetService that will
            // provide the views for this collection.
            val intent = Intent(appContext(), SportsWidgetService::class.java).apply {
                // Add the app widget ID to the intent extras.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Putting the intent's own URI in its data makes intents for different widget ids
                // compare as different, since intent equality ignores extras.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            // Instantiate the RemoteViews object for the app widget layout.
            val rv = RemoteViews(appContext().packageName, R.layout.view_widget)
            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService  through the specified intent.
            // This is how you populate the data.
            rv.setRemoteAdapter(R.id.listView, intent)

            // The empty view is displayed when the collection has no items.
            // It should be in the same layout used to instantiate the RemoteViews
            // object above.
            rv.setEmptyView(R.id.listView, R.id.emptyView)

            // Header item click
            rv.setOnClickPendingIntent(R.id.headerTitleView,
                    PendingIntent.getActivity(context,
                            0,
                            Intent(context, SplashActivity::class.java),
                            0))
            // Empty item click
            rv.setOnClickPendingIntent(R.id.emptyView,
                    PendingIntent.getActivity(context,
                            0,
                            Intent(context, SplashActivity::class.java),
                            0))

            // Here we setup the a pending intent template. Individuals items of a collection
            // cannot set up their own pending intents. Instead, the collection as a whole sets
            // up a pending intent template, and the individual items set a fillInIntent
            // to create unique behavior on an item to item basis.
            val gameTapIntent = Intent(appContext(), SportsWidgetProvider::class.java).apply {
                action = "com.sports.schedules.intent.action.GAME_TAP"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Reusing the service intent's URI, which carries the widget id, keeps each
                // widget's template distinct even though every template uses request code 0.
                data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            }

            // Item views supply fill-in intents that are merged into this template, which is how
            // the "gid" extra reaches onReceive.
            val gameTapPendingIntent = PendingIntent.getBroadcast(appContext(), 0,
                    gameTapIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            rv.setPendingIntentTemplate(R.id.listView, gameTapPendingIntent)

            // Refresh binding
            val refreshIntent = Intent(appContext(), SportsWidgetProvider::class.java).apply {
                action = "com.sports.schedules.intent.action.UPDATE_WIDGET"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The same URI trick gives each widget its own refresh PendingIntent, separate
                // from the game-tap one despite the shared request code.
                data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            }
            val refreshPendingIntent = PendingIntent.getBroadcast(appContext(), 0,
                    refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            rv.setOnClickPendingIntent(R.id.refreshView, refreshPendingIntent)

            bindWidgetViews(rv)

            // Save state key.
            AppPrefs.stateKey = buildStateKey()

            // Instruct the widget manager to update the widget
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rv)
        }

        super.onUpdate(appContext(), appWidgetManager, appWidgetIds)
    }

}
