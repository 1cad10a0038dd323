/*
 * Lets the user edit push-notification choices for one game or one team, picked by an "gid" or
 * "tid" intent extra. onCreate first resolves the target and its Alarm through
 * initializeFromIntent and closes the screen if neither id resolves. It then builds the header,
 * hides options that no longer apply and copies the alarm's flags into the switches. The time
 * picker lists the offsets from GamePushTopic.getStartMinutes, and updateTime keeps the game-start
 * switch label in step with it. Done runs save, which writes the switches back onto the alarm,
 * persists it through AlarmViewModel and leaves the screen, then shows a result message.
 */
package com.selterex.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.selterex.app.SportsApp
import com.selterex.app.analytics.AdAnalytics
import com.selterex.app.model.Settings
import com.selterex.app.model.data.AlarmViewModel
import com.selterex.app.utils.AlarmIconProvider
import com.selterex.app.utils.ConnectionChecker
import com.selterex.app.utils.Notification
import com.selterex.library.base.extensions.canNotifyStart
import com.selterex.library.base.extensions.isStartUnset
import com.selterex.library.base.extensions.relativeSize
import com.selterex.library.base.model.Alarm
import com.selterex.library.base.model.Alarmable
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.GamePushTopic
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.alarm
import com.selterex.library.base.model.data.GameListViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : SportsActivity() {

    // Both are set only by initializeFromIntent; onCreate returns before wiring any view when that
    // fails, so no listener reads them uninitialized.
    private lateinit var alarmable: Alarmable
    private lateinit var alarm: Alarm

    // True when the game's home or away team already has its own alarm; passed to saveAlarm. The
    // team path never sets it, so it stays false for teams.
    private var hasTeamAlarm = false
    private var isNotifyInning = false // is mlb
    private var isNotifyPeriod = false // is nhl
    // Snapshot of allUnchecked taken after the switches are filled, so done can tell an untouched
    // empty selection from one the user cleared.
    private var noNotificationOnStart = false

    override val layoutResourceId = R.layout.activity_notification
    override val notificationLayout: CoordinatorLayout? = null

    private val gameModel by viewModels<GameListViewModel>()
    private val teamModel by viewModels<TeamViewModel>()
    private val alarmModel by viewModels<AlarmViewModel>()

    companion object {

        // Sends the game id as "gid"; with a null context nothing is started.
        fun startForGame(game: Game, context: Context?) {
            context?.apply {
                startActivity(Intent(this, NotificationActivity::class.java).apply {
                    putExtra("gid", game.id)
                })
            }
        }

        // Sends the team id as "tid", which initializeFromIntent reads only when the game lookup
        // does not succeed.
        fun startForTeam(team: Team, context: Context?) {
            context?.apply {
                startActivity(Intent(this, NotificationActivity::class.java).apply {
                    putExtra("tid", team.id)
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init alarmable and alarm
        if (!initializeFromIntent()) {
            // No valid target was found, so leave before any listener or view can touch the
            // uninitialized alarm.
            onBackPressed()
            return
        }

        // Copied into a local val because a lateinit var property cannot be smart cast; the is
        // checks and the when below rely on this.
        val target = alarmable

        // set features
        changeTimeLink.setOnClickListener {
            // Revealing the time picker also checks game start, since picking a time only matters
            // when that switch is on.
            timeLayout.visibility = View.VISIBLE
            gameStartSwitch.isChecked = true
        }
        selectAll.setOnClickListener { selectAll() }
        clearAll.setOnClickListener { clearAll() }
        cancel.setOnClickListener { onBackPressed() }
        done.setOnClickListener {
            // save already shows its own error when offline and returns false, so that case gets a
            // second, more general message.
            val message = when {
                !save() -> {
                    "There was an issue updating your notifications. Please make sure you are online."
                }
                // Nothing was on when the screen opened and nothing is on now, so an empty message
                // is passed instead of "removed".
                noNotificationOnStart && allUnchecked() -> {
                    ""
                }
                else -> {
                    // Choosing "removed" or "updated" depends on the switches as left after save.
                    val notificationResourceId = if (allUnchecked()) {
                        R.string.notifications_removed
                    } else {
                        R.string.notifications_updated
                    }

                    // A team gives, for example, the updated string wrapped around "all games for"
                    // plus the team name; a game gives "Away @ Home".
                    when (target) {
                        is com.selterex.library.base.model.Team -> {
                            getString(notificationResourceId, getString(
                                R.string.all_games_for,
                                target.name
                            ))
                        }
                        is com.selterex.library.base.model.Game -> {
                            getString(
                                notificationResourceId,
                                "${target.awayTeamName} @ ${target.homeTeamName}"
                            )
                        }
                        else -> {
                            ""
                        }
                    }
                }
            }
            Notification.showMessage(message)
        }

        // set name
        var name = SpannableStringBuilder()
        name.append(getString(R.string.set_notifications)).append("\n")
        // Marks where the target's text begins after the header line and newline; that offset is
        // handed to relativeSize with 0.7f.
        var start = name.length
        if (target is com.selterex.library.base.model.Team) {
            name.append(getString(R.string.notifications_favorite_team, target.name))
        } else if (target is com.selterex.library.base.model.Game) {
            name.append(target.awayTeamName).append(" @ ").append(target.homeTeamName).append(" ")
        }
        name.relativeSize(0.7f, start)
        headerView.text = name
        headerView.setBackgroundColor(Settings.getInstance().theme.color)

        // set mlb
        if (isNotifyInning) {
            pushPeriodSwitch.setText(R.string.notify_inning_end)
            pushOvertimeSwitch.setText(R.string.notify_game_extra_innings)
            pushCloseGameSwitch.setText(R.string.notify_game_close_mlb)
        }

        if (isNotifyPeriod) {
            pushPeriodSwitch.setText(R.string.notify_period_nhl_end)
            pushCloseGameSwitch.setText(R.string.notify_game_close_nhl)
        }

        // set game started -- games only
        if (target is com.selterex.library.base.model.Game) {
            // A started game can no longer notify at start, so the switch, its border and the time
            // link are hidden.
            if (target.hasStarted) {
                gameStartSwitch.visibility = View.GONE
                gameStartBorder.visibility = View.GONE
                changeTimeLink.visibility = View.GONE
            }
        }

        // same thing with close game -- games only
        if (target is com.selterex.library.base.model.Game) {
            // The close-game notice has already been shown for this game, so that option is
            // hidden.
            if (target.hasShownCloseGameNotification) {
                pushCloseGameSwitch.visibility = View.GONE
                pushCloseGameBorder.visibility = View.GONE
            }
        }

        // update features
        gameStartSwitch.isChecked = alarm.hasGameStartNotification
        pushScoresSwitch.isChecked = alarm.score
        pushPeriodSwitch.isChecked = alarm.periodEnd
        pushEndGameSwitch.isChecked = alarm.gameEnd
        pushOvertimeSwitch.isChecked = alarm.overtime
        pushRedzoneSwitch.isChecked = alarm.redZone
        pushCloseGameSwitch.isChecked = alarm.closeGame

        // games with unknown start times should not be allowed
        // don't allow by default, show unchecked and allow user to manually check
        if (target is com.selterex.library.base.model.Game) {
            if (target.start.isStartUnset) {
                gameStartSwitch.isChecked = false
            }
        }

        // remember whether nothing was selected initially
        noNotificationOnStart = allUnchecked()

        // the time picker
        timePicker.setData(GamePushTopic.getStartMinutes().map { labelFor(it.second) })
        // Without a stored game-start offset, the last offset saved in Settings is preselected;
        // indexOf gives -1 when that value is not in the list.
        val startMinutes = alarm.gameStart ?: Settings.getInstance().alarmTime
        timePicker.setSelectedItemPosition(GamePushTopic.getStartMinutes().map { it.second }.indexOf(startMinutes))
        // The listener covers later changes; the direct call labels the switch for the initial
        // position.
        timePicker.setOnItemSelectedListener { _, _, _ -> updateTime() }
        updateTime()
    }

    /**
     * @return true if we successfully found the alarmable.  otherwise, false
     */
    private fun initializeFromIntent(): Boolean {

        // Missing extras read as 0, and any id of 0 or less counts as absent.
        val gameId = intent.getIntExtra("gid", 0)
        val teamId = intent.getIntExtra("tid", 0)

        if (gameId <= 0 && teamId <= 0) {
            return false
        }

        // try games first
        if (gameId > 0) {
            // Games are tried first; if the game is not found, control falls through to the team
            // lookup.
            val game = gameModel.game(gameId)

            if (game != null) {
                alarmable = game

                game.alarm?.let {
                    alarm = it
                } ?: run {
                    // A game without its own alarm gets a new one from its alarmId, then has the
                    // away team's and the home team's alarms applied through updateFrom, in that
                    // order.
                    alarm = Alarm(game.alarmId)
                    game.awayTeam?.alarm?.let { alarm.updateFrom(it) }
                    game.homeTeam?.alarm?.let { alarm.updateFrom(it) }
                }

                hasTeamAlarm = game.homeTeam?.alarm != null || game.awayTeam?.alarm != null

                return true
            }
        }

        // try team
        val team = teamModel.team(teamId)
        if (team != null) {
            alarmable = team
            // A team without an alarm gets a fresh Alarm built from its alarmId.
            alarm = team.alarm ?: Alarm(team.alarmId)
            return true
        }

        return false
    }

    // Picker labels: 0 gives "Game Start", 60 gives "1" plus the singular hours plural, and 15
    // gives "15" plus the minutes plural for 15.
    private fun labelFor(minutes: Int): String {
        return when (minutes) {
            0 -> {
                "Game Start"
            }
            60 -> {
                "1 ${SportsApp.instance().resources.getQuantityString(R.plurals.hours, 1)}"
            }
            else -> {
                "$minutes ${SportsApp.instance().resources.getQuantityString(R.plurals.minutes, minutes)}"
            }
        }
    }

    private fun updateTime() {
        // Reads the offset at the picker's current index, the same lookup save uses.
        val minutes = GamePushTopic.getStartMinutes()[timePicker.currentItemPosition].second
        val builder = StringBuilder()
        when {
            minutes == 0 -> {
                builder.append(getString(R.string.at_game_start))
            }
            // Any offset of 60 or more is written as one hour, so 60 reads "1 hour before game
            // start" in this label.
            minutes >= 60 -> {
                builder.append("1 ")
                builder.append(resources.getQuantityString(R.plurals.hours, 1))
                builder.append(" ")
                builder.append(getString(R.string.before_game_start))
            }
            else -> {
                builder.append("$minutes ")
                builder.append(resources.getQuantityString(R.plurals.minutes, minutes))
                builder.append(" ")
                builder.append(getString(R.string.before_game_start))
            }
        }
        gameStartSwitch.text = builder
    }


    private fun selectAll() {
        pushScoresSwitch.isChecked = true
        pushPeriodSwitch.isChecked = true
        pushOvertimeSwitch.isChecked = true
        pushCloseGameSwitch.isChecked = true
        pushEndGameSwitch.isChecked = true
        pushRedzoneSwitch.isChecked = true
        (alarmable as? Game)?.let {
            if (it.start.canNotifyStart()) {
                gameStartSwitch.isChecked = true
            }
        } ?: ( alarmable as? Team)?.let {
            gameStartSwitch.isChecked = true
        }
    }

    private fun clearAll() {
        pushScoresSwitch.isChecked = false
        pushPeriodSwitch.isChecked = false
        pushEndGameSwitch.isChecked = false
        gameStartSwitch.isChecked = false
        pushOvertimeSwitch.isChecked = false
        pushCloseGameSwitch.isChecked = false
        pushRedzoneSwitch.isChecked = false
    }

    private fun allUnchecked() : Boolean {
        // Local copy so the Game smart cast below is allowed.
        val alarmable = alarmable
        // Game start counts as off either when its switch is off or when the game's start is
        // unset, whatever the switch shows.
        return !pushEndGameSwitch.isChecked &&
            !pushPeriodSwitch.isChecked &&
            !pushOvertimeSwitch.isChecked &&
            !pushCloseGameSwitch.isChecked &&
            !pushRedzoneSwitch.isChecked &&
            !pushScoresSwitch.isChecked &&
            (
                // allow games with unknown start to be unchecked
                (alarmable is com.selterex.library.base.model.Game && alarmable.start.isStartUnset) ||
                    !gameStartSwitch.isChecked
                )
    }

    // Returns false and changes nothing when offline; otherwise it saves, closes the screen and
    // returns true.
    private fun save(): Boolean {

        // must be online
        if (!ConnectionChecker.isOnline()) {
            Notification.showError("Sorry, could not update notifications because you're not online.")
            return false
        }

        // update game start separately
        if (gameStartSwitch.isChecked) {
            // The chosen offset is stored on the alarm and also saved as the default that onCreate
            // falls back to next time.
            val minutes = GamePushTopic.getStartMinutes()[timePicker.currentItemPosition].second
            alarm.setGameStart(minutes)
            Settings.getInstance().alarmTime = minutes
            Settings.getInstance().save()
        } else {
            alarm.setGameStart(null)
        }

        // Only the score and event switches set the alarm icon; game start alone does not.
        if (pushScoresSwitch.isChecked
            || pushRedzoneSwitch.isChecked
            || pushEndGameSwitch.isChecked
            || pushPeriodSwitch.isChecked
            || pushOvertimeSwitch.isChecked
            || pushCloseGameSwitch.isChecked
        ) {
            AlarmIconProvider.ThemeColorPicker.setAlarmIcon(this)
        }

        // now update the push settings
        alarm.score = pushScoresSwitch.isChecked
        alarm.redZone = pushRedzoneSwitch.isChecked
        alarm.gameEnd = pushEndGameSwitch.isChecked
        alarm.periodEnd = pushPeriodSwitch.isChecked
        alarm.overtime = pushOvertimeSwitch.isChecked
        alarm.closeGame = pushCloseGameSwitch.isChecked
        // Persists the alarm with its target and the team-alarm flag, then records the change in
        // analytics.
        alarmModel.saveAlarm(alarm, alarmable, hasTeamAlarm)
        AdAnalytics.trackAlarm(alarmable)

        // The screen is closed before returning, so done's message appears after leaving.
        onBackPressed()
        return true
    }
}
