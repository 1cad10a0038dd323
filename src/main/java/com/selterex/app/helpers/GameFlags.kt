package com.selterex.app.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.selterex.app.R
import com.selterex.app.extensions.isScoreHidden
import com.selterex.library.base.extensions.formatDateTime
import com.selterex.library.base.model.Game

object GameFlags {

    /**
     * Shares the game as text through the chooser: the teams (with the score once it has started,
     * unless scores are hidden today), then [extra] (the live status line) or the game's status,
     * or its date and time before kickoff.
     */
    fun share(game: Game, context: Context, extra: String?) {
        val hideScore = game.isScoreHidden()
        // Before kickoff, or while today's scores are hidden, the first line has no score: "Away @
        // Home".
        val teams = if (game.hasStarted && !hideScore) {
            "${game.awayTeamName} ${game.awayScore}, ${game.homeTeamName} ${game.homeScore}"
        } else {
            "${game.awayTeamName} @ ${game.homeTeamName}"
        }
        val status = when {
            // A scheduled game with a known time shows its start even when extra is given. With
            // the time TBD it falls back to extra or the status.
            game.isScheduled && !game.isTimeTBD -> formatDateTime(game.start, context)
            !extra.isNullOrBlank() -> extra
            else -> game.statusDisplay(context, hideScore).toString()
        }
        // The week goes before the status, as "<week>: <status>"; a blank week is left out.
        val statusLine = if (game.weekDisplay.isBlank()) status else "${game.weekDisplay}: $status"
        val shareIntent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "${game.awayTeamName} @ ${game.homeTeamName}")
            .putExtra(Intent.EXTRA_TEXT, "$teams\n$statusLine")
        val chooser = Intent.createChooser(shareIntent, context.getString(R.string.utils_share_game))
        // Starting an activity from a context that is not an activity (the application, a service)
        // needs a new task.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
