/*
 * Fills a game header with team names, logos, records, scores and a status line from a Game, using
 * user settings to choose long or short names and whether logos show. bindGame is the entry point:
 * it sets each block in turn and ends by calling bindFootballStatus. When the game carries
 * football live data, that call overwrites the status text, hides both records, and adds
 * possession icons, timeout lights and a ticker. Child views are reached through
 * findCachedViewById, which keeps a per-instance map from id to view so repeated binds skip the
 * tree search. Each bind changes only the views its branches touch, so values from an earlier bind
 * can remain in the others.
 */
package com.selterex.app.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.extensions.isScoreHidden
import com.selterex.app.extensions.setScoreText
import com.selterex.app.extensions.themeColor
import com.selterex.app.extensions.themeDrawable
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.TeamActivity
import com.selterex.app.ui.game.BaseballFieldView
import com.selterex.library.base.extensions.formatDate
import com.selterex.library.base.extensions.formatDateTime
import com.selterex.library.base.extensions.setRelativeSize
import com.selterex.library.base.model.Game
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import java.util.Locale
import com.selterex.app.R as AppR

class GameHeaderView : FrameLayout {

    /**
     * Resolved once, when the view is built, from a dark and a light color resource. It colors the
     * football status, the ticker, and the status line of cancelled, postponed, delayed or
     * suspended games.
     */
    private val statusColor = themeColor(R.color.game_status_highlight_dark, R.color.game_status_highlight_light)

    private var baseballField: BaseballFieldView? = null

    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun hideBaseballField() {
        baseballField?.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    private fun bindFootballStatus(game: Game) {
        // Everything below needs live football data. Without it only the two timeout rows are
        // hidden, and the status, scores and records keep what bindGame set.
        val live = game.footballLive
        if (live != null) {
            val text = live.liveStatus(statusColor, true)
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.text = text
            // A blank status from liveStatus hides the view instead of leaving an empty line.
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.visibility = if (text.isBlank()) View.GONE else View.VISIBLE

            // One possession drawable, picked for the current theme, is shared by both sides and
            // then dropped for each side that lacks possession. Passing null below therefore
            // clears an icon left from an earlier bind.
            var homeIconDrawable: Drawable? = themeDrawable(R.drawable.possession_icon, R.drawable.possession_icon_light)
            var awayIconDrawable = homeIconDrawable
            if (!live.isHomePossession(game)) homeIconDrawable = null
            if (!live.isAwayPossession(game)) awayIconDrawable = null
            // setCompoundDrawablesWithIntrinsicBounds takes left, top, right, bottom, so the icon
            // sits after the home score and before the away score.
            findCachedViewById<AppCompatTextView>(AppR.id.homeScoreView)?.setCompoundDrawablesWithIntrinsicBounds(null, null, homeIconDrawable, null)
            findCachedViewById<AppCompatTextView>(AppR.id.awayScoreView)?.setCompoundDrawablesWithIntrinsicBounds(awayIconDrawable, null, null, null)

            // Home timeouts
            bindTimeouts(findCachedViewById<View>(AppR.id.homeTimeoutLayout)!!, live.timeOuts?.home)
            // Away timeouts
            bindTimeouts(findCachedViewById<View>(AppR.id.awayTimeoutLayout)!!, live.timeOuts?.away)

            // These hide the records that bindGame has just made visible; that only works because
            // bindGame calls this method after its record block.
            findCachedViewById<AppCompatTextView>(AppR.id.awayRecordView)?.visibility = View.GONE
            findCachedViewById<AppCompatTextView>(AppR.id.homeRecordView)?.visibility = View.GONE
            // Football ticker
            if (!live.ticker.isNullOrBlank()) {
                // The ticker is shown only when it is non-blank, and it is drawn in statusColor
                // like the live status.
                findCachedViewById<AppCompatTextView>(AppR.id.tickerView)?.text = live.ticker
                findCachedViewById<AppCompatTextView>(AppR.id.tickerView)?.setTextColor(statusColor)
                findCachedViewById<AppCompatTextView>(AppR.id.tickerView)?.visibility = View.VISIBLE
            } else {
                findCachedViewById<AppCompatTextView>(AppR.id.tickerView)?.visibility = View.GONE
            }
        } else {
            // Hide timeouts if they're visible
            findCachedViewById<View>(AppR.id.homeTimeoutLayout)!!.visibility = View.GONE
            findCachedViewById<View>(AppR.id.awayTimeoutLayout)!!.visibility = View.GONE
        }
    }

    /**
     * value is parsed with toIntOrNull, so text that is not a whole number, such as "two", falls
     * back to 3 just as null does. A count of 3 or more lights all three icons. The container must
     * hold timeout1View to timeout3View, because setImageDrawable is called on each lookup without
     * a null check.
     */
    private fun bindTimeouts(container: View, value: String?) {
        // Without a reported value, all three timeouts are shown as available
        val remainingTimeouts = value?.toIntOrNull() ?: 3
        if (remainingTimeouts != null) {
            // Icons up to remainingTimeouts are lit. For example, 1 lights only timeout1, and 0
            // or a negative value turns all three off.
            container.findViewById<AppCompatImageView>(AppR.id.timeout1View).setImageDrawable(AppCompatResources.getDrawable(context, if (remainingTimeouts < 1) R.drawable.timeout_off else R.drawable.timeout_on))
            container.findViewById<AppCompatImageView>(AppR.id.timeout2View).setImageDrawable(AppCompatResources.getDrawable(context, if (remainingTimeouts < 2) R.drawable.timeout_off else R.drawable.timeout_on))
            container.findViewById<AppCompatImageView>(AppR.id.timeout3View).setImageDrawable(AppCompatResources.getDrawable(context, if (remainingTimeouts < 3) R.drawable.timeout_off else R.drawable.timeout_on))
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * Binds every header block from game. forImage only changes how a live score is written. If
     * either team is null, it returns before touching any view. A game that is not scheduled,
     * complete, cancelled, postponed, delayed or suspended keeps its old status text here, until
     * bindFootballStatus possibly replaces it.
     */
    fun bindGame(game: Game, forImage: Boolean = false) {
        val home = game.homeTeam ?: return
        val away = game.awayTeam ?: return
        // Long/short name
        if (Settings.instance.showLongTeamNames) {
            // Builds two lines, location over name, upper-cased with Locale.US so the result does
            // not follow the device language. For a location of "Springfield", the first 11
            // characters are drawn at 0.9 of the normal size.
            val awayTxt = SpannableString("${away.location.uppercase(Locale.US)}\n${away.nameModified.uppercase(Locale.US)}")
            awayTxt.setRelativeSize(0.9F, 0, away.location.length)
            val homeTxt = SpannableString("${home.location.uppercase(Locale.US)}\n${home.nameModified.uppercase(Locale.US)}")
            homeTxt.setRelativeSize(0.9F, 0, home.location.length)
            findCachedViewById<AppCompatTextView>(AppR.id.awayNameView)?.maxLines = 2
            findCachedViewById<AppCompatTextView>(AppR.id.homeNameView)?.maxLines = 2
            findCachedViewById<AppCompatTextView>(AppR.id.awayNameView)?.text = awayTxt
            findCachedViewById<AppCompatTextView>(AppR.id.homeNameView)?.text = homeTxt
        } else {
            findCachedViewById<AppCompatTextView>(AppR.id.awayNameView)?.text = away.nameModified
            findCachedViewById<AppCompatTextView>(AppR.id.homeNameView)?.text = home.nameModified
        }
        // Team click
        if (!home.isTemporary) {
            // The listener opens the team screen for that team's id. Temporary teams get no
            // listener from this call.
            findCachedViewById<LinearLayout>(AppR.id.homeTeamLayout)?.setOnClickListener {
                TeamActivity.start(home.id, context)
            }
        }
        if (!away.isTemporary) {
            findCachedViewById<LinearLayout>(AppR.id.awayTeamLayout)?.setOnClickListener {
                TeamActivity.start(away.id, context)
            }
        }
        // Logo
        if (Settings.instance.showLogos) {
            // A null logo leaves the image view as it was rather than clearing it.
            home.logo(context, true)?.let { findCachedViewById<AppCompatImageView>(AppR.id.homeLogoView)?.setImageDrawable(it) }
            away.logo(context, true)?.let { findCachedViewById<AppCompatImageView>(AppR.id.awayLogoView)?.setImageDrawable(it) }
        } else {
            findCachedViewById<AppCompatImageView>(AppR.id.homeLogoView)!!.visibility = View.GONE
            findCachedViewById<AppCompatImageView>(AppR.id.awayLogoView)!!.visibility = View.GONE
        }
        // Record
        if (!game.isPreseason) {
            // The text is assigned only when it differs from what is shown. getRecordForGame is
            // passed true for the home team and false for the away team.
            if (findCachedViewById<AppCompatTextView>(AppR.id.homeRecordView)?.text != home.getRecordForGame(game, true)) {
                findCachedViewById<AppCompatTextView>(AppR.id.homeRecordView)?.text = home.getRecordForGame(game, true)
            }
            if (findCachedViewById<AppCompatTextView>(AppR.id.awayRecordView)?.text != away.getRecordForGame(game, false)) {
                findCachedViewById<AppCompatTextView>(AppR.id.awayRecordView)?.text = away.getRecordForGame(game, false)
            }
            findCachedViewById<AppCompatTextView>(AppR.id.homeRecordView)?.visibility = View.VISIBLE
            findCachedViewById<AppCompatTextView>(AppR.id.awayRecordView)?.visibility = View.VISIBLE
        } else {
            findCachedViewById<AppCompatTextView>(AppR.id.homeRecordView)?.visibility = View.GONE
            findCachedViewById<AppCompatTextView>(AppR.id.awayRecordView)?.visibility = View.GONE
        }
        // Score
        if (game.isLive) {
            // A score of 21 is written as "21" either way. forImage sets it as plain text, while a
            // normal bind goes through setScoreText.
            if (forImage) {
                findCachedViewById<AppCompatTextView>(AppR.id.homeScoreView)?.text = game.homeScore.toString()
                findCachedViewById<AppCompatTextView>(AppR.id.awayScoreView)?.text = game.awayScore.toString()
            } else {
                findCachedViewById<AppCompatTextView>(AppR.id.homeScoreView)?.setScoreText(game.homeScore.toString())
                findCachedViewById<AppCompatTextView>(AppR.id.awayScoreView)?.setScoreText(game.awayScore.toString())
            }
            findCachedViewById<AppCompatTextView>(AppR.id.homeScoreView)?.visibility = View.VISIBLE
            findCachedViewById<AppCompatTextView>(AppR.id.awayScoreView)?.visibility = View.VISIBLE
        } else if (game.isComplete) {
            findCachedViewById<AppCompatTextView>(AppR.id.homeScoreView)?.text = game.homeScore.toString()
            findCachedViewById<AppCompatTextView>(AppR.id.awayScoreView)?.text = game.awayScore.toString()
            findCachedViewById<AppCompatTextView>(AppR.id.homeScoreView)?.visibility = View.VISIBLE
            findCachedViewById<AppCompatTextView>(AppR.id.awayScoreView)?.visibility = View.VISIBLE
        } else {
            // INVISIBLE, unlike GONE, keeps the score views' space, so the header layout does not
            // shift for games that are neither live nor complete.
            findCachedViewById<AppCompatTextView>(AppR.id.homeScoreView)?.visibility = View.INVISIBLE
            findCachedViewById<AppCompatTextView>(AppR.id.awayScoreView)?.visibility = View.INVISIBLE
        }
        // Status
        if (game.isScheduled) {
            // The TBD line is added only when the time is unknown and this is not a second game; a
            // second game gets a "Game N" line instead.
            val tbdText = if (game.isTimeTBD && !game.isGame2) {
                "\nTBD"
            } else {
                ""
            }
            var statusDate = if (game.isTimeTBD) {
                formatDate(game.start, context) + tbdText
            } else {
                formatDateTime(game.start, context)
            }
            // When a newline comes after the first space, every space becomes a newline so the
            // date stacks. For example, "Sep 7\nTBD" has its newline at 5 and its space at 3,
            // giving "Sep\n7\nTBD". Text with no newline gives -1 on the left, so it is left
            // unchanged.
            if (statusDate.indexOf("\n") > statusDate.indexOf(" ")) {
                statusDate = statusDate.replace(" ", "\n")
            }
            if (game.isGame2) {
                // A gameNumber of 2 puts "Game 2" on a line above the date text built above.
                statusDate = "Game " + game.gameNumber + "\n" + statusDate
            }
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.text = statusDate
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.visibility = View.VISIBLE
        } else if (game.isComplete) {
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.text = game.statusDisplay(context, game.isScoreHidden())
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.visibility = View.VISIBLE
            hideBaseballField()
        } else if (game.isCancelledOrPostponed) {
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.text = game.statusDisplay(context, game.isScoreHidden())
            // Only this branch and the delayed or suspended branch switch the status to
            // statusColor; the scheduled and complete branches set no color.
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.setTextColor(statusColor)
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.visibility = View.VISIBLE
            hideBaseballField()
        } else if (game.isDelayed || game.isSuspended) {
            // A non-blank ticker from the live data takes priority. A null or blank ticker falls
            // back to statusDisplay.
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.text = if (game.liveBase?.ticker?.isBlank() == false) game.liveBase?.ticker else game.statusDisplay(context, game.isScoreHidden())
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.setTextColor(statusColor)
            findCachedViewById<AppCompatTextView>(AppR.id.statusView)?.visibility = View.VISIBLE
            hideBaseballField()
        }
        // Football status
        bindFootballStatus(game)
    }

    // Views looked up by id; a missing view is looked up again on the next call
    private var viewCache = HashMap<Int, View?>()
    /**
     * Returns the child with viewId from the per-view map and searches the tree only on a miss.
     * The cast to T is unchecked because of erasure, so asking for the wrong type fails where the
     * caller uses the result, not here.
     */
    fun <T : View> findCachedViewById(viewId: Int): T? {
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById<View>(viewId)
            viewCache[viewId] = view
        }
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }

}
