/*
 * Receives Firebase data messages and sends each one either to an in-app banner or to a system
 * notification. A message with a numeric game_id is tied to the stored game and is dropped if that
 * game is unknown. Any other message becomes a team payload keyed by team_id. If a live activity
 * exists, the banner path is taken, and a score increase from the push is saved first. Otherwise,
 * a payload with a title or body is handed to PushNotificationManager.notifyDevice on a background
 * coroutine. NotificationPayload reads every field lazily from the message data, using empty
 * strings or -1 for missing values.
 */
package com.selterex.app.notification

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selterex.app.SportsApp
import com.selterex.app.ui.activities.GameActivity
import com.selterex.app.utils.AlarmIconProvider
import com.selterex.app.utils.Notification
import com.selterex.library.base.extensions.formatTime
import com.selterex.library.base.model.Game
import com.selterex.library.base.repository.GameRepo
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import org.joda.time.DateTime

class SportsMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.i(remoteMessage.data.toString())
        // A game_id that does not parse as an integer makes this null, so the message is handled
        // as a team message.
        val gameId = remoteMessage.data["game_id"]?.toIntOrNull()
        if (gameId != null) {
            val game = GameRepo.getGame(gameId)
            if (game != null) {
                val notification = NotificationPayload(remoteMessage, game)
                dispatchNotification(notification)
            } else {
                Timber.w("Game Message Received, game is null ${remoteMessage.from}, ${remoteMessage.collapseKey}")
            }
        } else {
            val notification = NotificationPayload(remoteMessage, remoteMessage.data["team_id"])
            dispatchNotification(notification)
        }
    }

    private fun dispatchNotification(notification: NotificationPayload) {
        val sportsActivity = SportsApp.get.sportsActivity
        // A finishing activity cannot show a banner, so the system notification is used instead.
        if (sportsActivity != null && !sportsActivity.isFinishing()) {
            showInAppNotification(notification)
        } else {
            notifyBackground(notification)
        }
    }

    private fun showInAppNotification(notification: NotificationPayload) {
        notification.game?.apply {
            // The stored game is updated only when a score went up, so a missing score (-1) or a
            // lower one leaves it unchanged; a push without one score keeps the stored value.
            if (notification.hasScoreChanged()) {
                val g = copy(homeScore = notification.getHomeScore().takeIf { it >= 0 } ?: homeScore,
                        awayScore = notification.getAwayScore().takeIf { it >= 0 } ?: awayScore)
                GameRepo.saveGame(g)
            }
        }

        val activity = SportsApp.get.sportsActivity
        if (activity != null) {
            // The banner puts the title and the display text on two lines.
            val title = "${notification.getTitle()}\n${notification.getDisplayText()}"
            val game = notification.game
            if (game != null) {
                // When the user is already viewing this game, the banner has no "view game"
                // action.
                if (activity is GameActivity && activity.game.id == game.id) {
                    Notification.show(title)
                } else {
                    Notification.show(title, R.string.view_game, {
                        activity.startActivity(Intent(activity, GameActivity::class.java).putExtra("gid", game.id))
                    })
                }
            } else {
                Notification.show(title)
            }
        } else {
            // The activity may have gone since dispatchNotification checked it, so this falls back
            // to the system notification.
            notifyBackground(notification)
        }
    }

    private fun notifyBackground(notification: NotificationPayload) {
        if (notification.hasContent()) {
            // A fresh scope is launched and not kept, so the notification is posted without
            // blocking message handling.
            CoroutineScope(Dispatchers.Default).launch {
                PushNotificationManager.notifyDevice(notification)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    class NotificationPayload(
        private val remoteMessage: RemoteMessage,
        val game: Game? = null,
        val fallbackId: Int? = null
    ) {
        constructor(remoteMessage: RemoteMessage, teamId: String?) : this(remoteMessage, null, teamId?.toIntOrNull())

        /**
         * The flags are computed once at construction; a flag value other than these four leaves
         * them all false.
         */
        private val isDelayed = getFlag() == "delayed"
        private val isPostponed = getFlag() == "postponed"
        private val isCancelled = getFlag() == "cancelled"
        private val isDelayOver = getFlag() == "delayOver"

        fun getFlag(): String? {
            return remoteMessage.data["flag"]
        }

        fun getType(): String {
            return remoteMessage.data["type"] ?: ""
        }

        fun getTitle(): String {
            return remoteMessage.data["title"] ?: ""
        }

        fun getBody(): String {
            return remoteMessage.data["body"] ?: ""
        }

        /**
         * -1 marks a missing or non-numeric score, and no stored score of 0 or above counts as
         * lower than it.
         */
        fun getHomeScore(): Int {
            return remoteMessage.data["home_score"]?.toIntOrNull() ?: -1
        }

        fun getAwayScore(): Int {
            return remoteMessage.data["away_score"]?.toIntOrNull() ?: -1
        }

        fun isGameStartType(): Boolean {
            return getType().startsWith("game_start_")
        }

        /**
         * For game-start pushes the text is built locally, and every other case returns the body.
         */
        fun getDisplayText(): String {
            if (game != null && isGameStartType()) {
                if (getFlag().isNullOrEmpty()) {
                    val threeMinutesAgo = DateTime.now().minusMinutes(3)
                    val inThreeMinutes = DateTime.now().plusMinutes(3)
                    // With a start at 10:00 and the time now 10:02, the window runs 9:59 to 10:05,
                    // so the result is game_start_now; at 10:04 the start is before 10:01, so
                    // game_started.
                    val messageRes = when {
                        game.start.isBefore(threeMinutesAgo) -> R.string.game_started
                        game.start.isAfter(inThreeMinutes) -> R.string.game_will_start
                        else -> R.string.game_start_now
                    }
                    return SportsApp.get.getString(messageRes, game.start.formatTime(SportsApp.get))
                } else {
                    if (isDelayed) {
                        return AlarmIconProvider.getString(R.string.game_delayed)
                    } else if (isPostponed) {
                        return AlarmIconProvider.getString(R.string.game_postponed)
                    } else if (isCancelled) {
                        return AlarmIconProvider.getString(R.string.game_cancelled)
                    } else if (isDelayOver) {
                        return AlarmIconProvider.getString(R.string.game_delay_over)
                    }
                }
            }
            // A game-start push whose flag is non-empty but none of the four known values also
            // returns the body.
            return getBody()
        }

        /**
         * notifyBackground skips payloads where both title and body are empty.
         */
        fun hasContent(): Boolean {
            return getTitle().isNotEmpty() || getBody().isNotEmpty()
        }

        fun hasScoreChanged(): Boolean {
            val g = game
            return g != null && (g.homeScore < getHomeScore() || g.awayScore < getAwayScore())
        }
    }
}
