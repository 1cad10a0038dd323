/*
 * Turns a push payload into a system notification and keeps the Android notification channels in
 * step with the stored team list. On devices with channels there is one channel per team
 * ("chn_<teamId>") plus "chn_general". updateTeamChannels creates missing team channels, deletes
 * stale ones and renames the general channel, and selectChannelId later routes each payload to one
 * of these channels. notifyDevice builds the notification with the channel builder or the compat
 * builder, depending on device support, and posts it under an id derived from the game. It then
 * clears the game's pending start time on its alarm.
 */
package com.selterex.app.notification

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import com.selterex.app.SportsApp
import com.selterex.app.global.Initialization
import com.selterex.app.ui.activities.SplashActivity
import com.selterex.app.utils.AlarmIconProvider
import com.selterex.library.base.repository.AlarmRepo
import com.selterex.library.base.repository.TeamRepo
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import timber.log.Timber
import java.lang.ref.WeakReference

object PushNotificationManager {
    /**
     * The pattern waits 0 ms, vibrates 400 ms, pauses 100 ms and vibrates 400 ms again; both the
     * channels and the compat builder use it.
     */
    private val vibrationPattern = longArrayOf(0, 400, 100, 400)
    private val lightColor = Color.GREEN
    private val notificationManager = SportsApp.get.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val alarmManager = SportsApp.get.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Drawn once per process, so every game-less notification shares this id and each new one
     * replaces the previous one.
     */
    private val generalNotificationId = (Math.random() * 100_000).toInt()
    /**
     * A weak reference lets the bitmap be collected; once it is, loadIcon makes the bitmap again.
     */
    private var cachedIcon: WeakReference<Bitmap>? = null

    @TargetApi(Build.VERSION_CODES.O)
    fun createGeneralChannel(context: Context) {
        if (!AlarmIconProvider.supportsNotificationChannels()) {
            return
        }

        val channels = notificationManager.notificationChannels
        // The channel count includes chn_general itself once it exists, so a size above 1 means
        // another channel is already on the device.
        val name = if (channels.size > 1) context.getString(R.string.channel_general_multiple_name) else context.getString(R.string.channel_general_name)
        val channel = createChannel("chn_general", name)
        channel.description = context.getString(R.string.channel_general_desc)

        notificationManager.createNotificationChannel(channel)
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun updateTeamChannels(context: Context) {
        if (!AlarmIconProvider.supportsNotificationChannels()) {
            return
        }

        Timber.i("updateTeamNotificationChannels... ")
        // Channels present on the device are compared against the team list; any channel not in
        // keptChannelIds, chn_general aside, is deleted below.
        val channelIds = notificationManager.notificationChannels.map { it.id }
        val keptChannelIds = mutableListOf("chn_general")

        TeamRepo.getTeamIds().forEach {
            val channelId = channelIdFor(it)
            if (!channelIds.contains(channelId)) {
                val team = TeamRepo.getTeam(it)
                if (team != null) {
                    val name = context.getString(R.string.channel_team_name, team.name)
                    val channel = createChannel(channelId, name)
                    channel.description = context.getString(R.string.channel_team_desc, team.name)
                    notificationManager.createNotificationChannel(channel)
                    Timber.i("createNotificationGroups $channelId created!")
                }
            } else {
                Timber.i("updateTeamNotificationChannels $channelId already exists")
            }
            // The id is kept even when getTeam returned null and no channel was made, so an
            // existing channel for that team survives the deletion pass.
            keptChannelIds.add(channelId)
        }

        (channelIds.filterNot { keptChannelIds.contains(it) }).forEach {
            Timber.i("updateTeamNotificationChannels $it deleted!")
            notificationManager.deleteNotificationChannel(it)
        }

        // update general channel
        val channel = notificationManager.getNotificationChannel("chn_general")
        // keptChannelIds always holds chn_general, so a size above 1 means at least one team
        // channel is present.
        channel.name = if (keptChannelIds.size > 1) context.getString(R.string.channel_general_multiple_name) else context.getString(R.string.channel_general_name)
        // Calling createNotificationChannel again with an existing id is how the renamed general
        // channel is applied.
        notificationManager.createNotificationChannel(channel)
    }

    // Get the correct channel base
    // 1. if it's a game, take the home team id
    // 2. if that team has an enabled channel, take it
    // 3. if the away team has an enabled channel, take it
    // 4. finally, if the fallback team has an enabled channel, take it
    // 5. return default channel "chn_general"
    private fun selectChannelId(notification: SportsMessagingService.NotificationPayload): String {
        val channelIds = notificationManager.notificationChannels.map { it.id }
        var channelId = "chn_general"

        notification.game?.let { game ->
            if (channelIds.contains(channelIdFor(game.homeId))) {
                channelId = channelIdFor(game.homeId)
            } else if (channelIds.contains(channelIdFor(game.awayId))) {
                channelId = channelIdFor(game.awayId)
            }
        }

        // This check runs after the game checks, so an existing fallback channel overrides any
        // home or away pick.
        notification.fallbackId?.apply {
            if (channelIds.contains(channelIdFor(this))) {
                channelId = channelIdFor(this)
            }
        }

        return channelId
    }

    private fun channelIdFor(teamId: Int): String {
        return "chn_$teamId"
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel(id: String, name: String): NotificationChannel {
        // Once a channel exists, creating it again does not reset its importance or vibration, so
        // changes here reach only newly created channels.
        val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
        channel.enableVibration(true)
        channel.vibrationPattern = vibrationPattern
        channel.enableLights(true)
        channel.lightColor = lightColor
        return channel
    }

    private fun notificationIdFor(gameId: Int): Int {
        // Game 42 gets id 42000, so every push for the same game replaces that game's earlier
        // notification.
        return gameId * 1000
    }

    fun cancelAll() {
        notificationManager.cancelAll()
    }

    /**
     * This must run inside a coroutine; SportsMessagingService launches it on Dispatchers.Default.
     */
    suspend fun notifyDevice(notification: SportsMessagingService.NotificationPayload) {
        Timber.i("notifyDevice")
        val mainIntent = Intent(SportsApp.get, SplashActivity::class.java)
        // The block runs when game is present, since putExtra returns the non-null Intent; the
        // extra and the id both come from game.id.
        val notificationId = if (notification.game?.let { mainIntent.putExtra("notificationId", notificationIdFor(it.id)) } != null) {
            notification.game?.let { mainIntent.putExtra("gid", it.id) }
            notificationIdFor(notification.game!!.id)
        } else {
            generalNotificationId
        }

        // The notification id doubles as the request code, so each game keeps its own
        // PendingIntent and its own "gid" extra instead of sharing one.
        val launchIntent = PendingIntent.getActivity(SportsApp.get, notificationId, mainIntent, 0)
        val largeIcon = AppCompatResources.getDrawable(SportsApp.get, R.mipmap.appicon)
        var smallIcon = R.mipmap.appicon

        when (AlarmIconProvider.useNotificationIcon()) {
            true -> smallIcon = R.drawable.icon_nfl_notif
            // Without the dedicated icon, the small icon stays the launcher mipmap.
            false -> Initialization.initialize(true)
        }

        // On channel devices the channel's settings decide sound and vibration, while the compat
        // builder sets priority, vibration and lights on the notification itself.
        val builder = if (AlarmIconProvider.supportsNotificationChannels()) {
            buildChannelNotification(notification, largeIcon, smallIcon, launchIntent)
        } else {
            buildNotification(notification, largeIcon, smallIcon, launchIntent)
        }

        if (notification.isGameStartType() && AlarmIconProvider.useNotificationIcon()) {
            builder.category = Notification.CATEGORY_EVENT
        }

        notificationManager.notify(notificationId, builder)

        // After posting, the alarm's gameStart is set to null and the alarm is saved together with
        // the game.
        notification.game?.apply {
            val alarm = AlarmRepo.getAlarm(this.alarmId)
            if (alarm != null) {
                alarm.gameStart = null
                AlarmRepo.saveAlarm(alarm, this)
            }
        }
    }

    private fun buildNotification(notification: SportsMessagingService.NotificationPayload, largeIcon: Drawable?, smallIcon: Int, intent: PendingIntent): Notification {
        return buildCompatNotification(notification.getTitle(), notification.getDisplayText(), largeIcon, smallIcon, intent)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun buildChannelNotification(notification: SportsMessagingService.NotificationPayload, largeIcon: Drawable?, smallIcon: Int, launchIntent: PendingIntent): Notification {
        // The channel is chosen per payload from the channels present right now, and falls back to
        // chn_general.
        val builder = android.app.Notification.Builder(SportsApp.get, selectChannelId(notification))
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getDisplayText())
                .setTicker(notification.getDisplayText())
                .setSettingsText(SportsApp.get.getString(R.string.notification_settings_text))
                .setAutoCancel(true)
                .setContentIntent(launchIntent)

        try {
            loadIcon(largeIcon)?.let {
                builder.setLargeIcon(it)
            }
            builder.setSmallIcon(smallIcon)
        } catch (e: Exception) {
            // If either the bitmap or the small icon fails, the application's own icon is used, so
            // the notification still posts.
            builder.setSmallIcon(SportsApp.get.applicationInfo.icon)
            Timber.w(e, "notify set images")
        }

        return builder.build()
    }

    private fun buildCompatNotification(title: String?, description: String?, largeIcon: Drawable?, smallIcon: Int, launchIntent: PendingIntent): Notification {
        // Only devices without channel support reach this builder, and there the channel id is not
        // used.
        val builder = NotificationCompat.Builder(SportsApp.get, "chn_general")
                .setContentTitle(title)
                .setContentText(description)
                .setTicker(description)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVibrate(vibrationPattern)
                .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
                .setLights(lightColor, 1000, 1000)
                .setContentIntent(launchIntent)

        try {
            loadIcon(largeIcon)?.let { builder.setLargeIcon(it) }
            builder.setSmallIcon(smallIcon)
        } catch (e: Exception) {
            builder.setSmallIcon(SportsApp.get.applicationInfo.icon)
            Timber.w(e, "notify set images")
        }

        return builder.build()
    }

    private fun loadIcon(largeIcon: Drawable?): Bitmap? {
        // The cache is filled once and then reused whatever drawable is passed in later; it is
        // rebuilt only after the bitmap has been collected. A null non-bitmap drawable throws
        // here, and the caller's try block catches it.
        if (cachedIcon?.get() == null) {
            cachedIcon = if (largeIcon is BitmapDrawable) {
                WeakReference(largeIcon.bitmap)
            } else {
                WeakReference(AlarmIconProvider.drawableToBitmap(largeIcon!!))
            }
        }

        return cachedIcon?.get()
    }
}
