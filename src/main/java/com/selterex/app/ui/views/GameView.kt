/*
 * Draws one game row in a list: both team names with rank, record, logo and markers, the scores or
 * betting odds, a time or result column, TV and radio channels, an alarm button, and, for live
 * games with football data, a small field plus status lines. A caller hands in a game and an
 * optional context team through bind, which rebuilds every child view at once. Each helper looks
 * up its children by id and sets both the shown and hidden state. This matters because the row can
 * be rebound to a different game, and a value left from the old game would otherwise remain. The
 * football field is inflated from a ViewStub the first time it is needed, and the possession icons
 * are loaded once and then cached in fields.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.selterex.app.AppConfig
import com.selterex.app.R
import com.selterex.app.extensions.isScoreHidden
import com.selterex.app.extensions.setEndDrawable
import com.selterex.app.extensions.setStartDrawable
import com.selterex.app.extensions.themeColor
import com.selterex.app.extensions.themeDrawableRes
import com.selterex.app.model.Settings
import com.selterex.app.ui.AlarmClickListener
import com.selterex.app.ui.activities.BaseActivity
import com.selterex.app.ui.game.BaseballFieldView
import com.selterex.app.utils.AlarmIconProvider
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.extensions.addImage
import com.selterex.library.base.extensions.color
import com.selterex.library.base.extensions.font
import com.selterex.library.base.extensions.formatDate
import com.selterex.library.base.extensions.formatTime
import com.selterex.library.base.extensions.isToday
import com.selterex.library.base.extensions.scale
import com.selterex.library.base.extensions.scaleDefault
import com.selterex.library.base.extensions.style
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Poll
import com.selterex.library.base.model.Team
import timber.log.Timber
import com.sports.scores.football.schedule.kansas_city.chiefs.R as ChiefsR

/**
 * A row container whose children come from an XML layout, so that layout must contain every id
 * looked up below.
 */
class GameView : FrameLayout {
    /**
     * Both constructors require an AttributeSet, so the view is only built by layout inflation.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Set only by bind, so any update helper that runs before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var game: Game
    /**
     * This is the context team the list is shown for, if any. When it is set, the time column
     * describes results from this team's side, and the favorite marker is not drawn next to this
     * team.
     */
    private var team: Team? = null
    private var gameId: Int = 0
    /**
     * Stays null until a live game with football data first needs it, and is then reused for every
     * later bind.
     */
    private var footballField: FootballFieldView? = null
    private var baseballField: BaseballFieldView? = null
    /**
     * These are cached possession drawables, filled by getPossessionDrawable on first use, so both
     * name views reuse the same bounded instances.
     */
    private var noPossessionIcon: Drawable? = null
    private var possessionIcon: Drawable? = null
    @ColorInt
    val highlightColor = themeColor(ChiefsR.color.game_status_highlight_dark, ChiefsR.color.game_status_highlight_light)
    @ColorInt
    private val inProgressScoreColor = themeColor(ChiefsR.color.game_score_in_progress_dark, ChiefsR.color.game_score_in_progress_light)
    @ColorInt
    private val scoreColor = themeColor(ChiefsR.color.game_score_dark, ChiefsR.color.game_score_light)
    @ColorInt
    private val recordColor = themeColor(ChiefsR.color.game_record_dark, ChiefsR.color.game_record_light)
    @ColorInt
    private val rankColor = themeColor(R.color.white, android.R.color.black)
    @ColorInt
    private val bottomStatusColor = themeColor(ChiefsR.color.game_status_bottom_dark, ChiefsR.color.game_status_bottom_light)
    @DrawableRes
    private val tvIconRes = themeDrawableRes(ChiefsR.drawable.icon_tv_dark, ChiefsR.drawable.icon_tv_light)
    @DrawableRes
    private val radioIconRes = themeDrawableRes(ChiefsR.drawable.icon_radio_dark, ChiefsR.drawable.icon_radio_light)
    /**
     * The setting is read once per view instance, so logos stay 24dp when long names are on and
     * 18dp otherwise, until a new view is created.
     */
    private val logoSize = if (Settings.instance.showLongTeamNames) longNameWidth else shortNameWidth

    /**
     * Stores the inputs and rebuilds the whole row right away. There is no partial update, so
     * calling it again with a changed game refreshes every child.
     */
    fun bind(game: Game, team: Team?) {
        this.game = game
        this.team = team
        if (this.gameId != game.id) {
            this.gameId = game.id
        }
        updateContent()
    }

    /**
     * Runs once after the layout's children exist, so the offsets, background and smaller text
     * sizes set here are not repeated on each bind.
     */
    public override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<AppCompatTextView>(R.id.bottomStatusTextView).translationY = ScreenUtils.dpToPxFloat(-4)
        findViewById<LinearLayout>(R.id.container).background = Settings.instance.theme.rippleListDrawable()
        // When ScreenUtils.screenWidth() reports 800 or less, the status, time and channel texts
        // drop to 13sp. Score sizes are not changed here because updateScores sets them on every
        // bind.
        if (ScreenUtils.screenWidth() <= 800) {
            findViewById<AppCompatTextView>(R.id.tvTextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            findViewById<AppCompatTextView>(R.id.radioTextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            findViewById<AppCompatTextView>(R.id.bottomStatusTextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            findViewById<AppCompatTextView>(R.id.rightStatusTextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            findViewById<AppCompatTextView>(R.id.timeView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
    }

    /**
     * The team views are built before the live status. This order lets updateFootballStatus
     * replace the end or start drawables that updateTeamView just placed on the name views.
     */
    private fun updateContent() {
        updateScores()
        updateAlarmIcon()
        updateTvAndRadio()
        updateTimeView()

        // The home team is drawn with isHome = true, so getRecordForGame can pick the matching
        // record; the away block below passes false.
        run {
            val team = game.homeTeam
            val textView: TextView = findViewById(R.id.homeNameView)
            updateTeamView(team, textView, true)
        }

        run {
            val team = game.awayTeam
            val textView: AppCompatTextView = findViewById(R.id.awayNameView)
            updateTeamView(team, textView, false)
        }

        // The bottom status color is reset on every bind because a delayed or suspended game
        // switches it to highlightColor. Without the reset, a recycled row would keep that color.
        findViewById<AppCompatTextView>(R.id.bottomStatusTextView).setTextColor(bottomStatusColor)

        if (game.isLive) {
            findViewById<AppCompatTextView>(R.id.rightStatusTextView).visibility = View.VISIBLE
            updateFootballStatus()
        } else {
            findViewById<AppCompatTextView>(R.id.rightStatusTextView).visibility = View.GONE
            // A game that isn't live hides every live-only element, including any field inflated
            // earlier.
            hideFieldViews()
            findViewById<FrameLayout>(R.id.bottomStatusLayout).visibility = View.GONE
        }
    }

    /**
     * Builds the name as one spannable in up to three parts: an optional rank, the short or
     * two-line name, and the record in smaller, lighter text. It then sets the logo as the start
     * drawable and the favorite marker as the end drawable. A null team shows "--" and clears
     * every compound drawable.
     */
    private fun updateTeamView(team: Team?, textView: TextView, isHome: Boolean) {
        val spannable = SpannableStringBuilder()
        if (team != null) {
            // Poll.rankFor returning null is treated as rank 0, so only positive ranks are drawn.
            // For example, rank 5 gives "5 Chiefs" with the "5" styled in rankColor.
            val rank = Poll.rankFor(team) ?: 0

            if (rank > 0) {
                spannable.append(rank.toString())
                spannable.style(1, 0)
                spannable.color(rankColor, 0)
                spannable.append(" ")
            }

            if (Settings.instance.showLongTeamNames) {
                // The break marks the split between the two name lines. The part before it is
                // drawn at 70%. For example, with "Kansas City\nChiefs" and no rank, indices 0 to
                // 11 are scaled; a rank prefix moves the range by its length.
                val nameBreakIndex = team.fullNameBreak.indexOf("\n")
                val nameStart = spannable.length
                spannable.append(team.fullNameBreak)

                if (nameBreakIndex > -1) {
                    spannable.scale(0.7f, nameStart, nameStart + nameBreakIndex)
                }

                // Two lines are allowed only when the long name contains a line break. Short names
                // are limited to one line.
                textView.maxLines = 2
            } else {
                spannable.append(team.name)
                textView.maxLines = 1
            }

            // No record is shown for preseason games or when scores are hidden.
            if (!game.isPreseason) {
                if (!game.isScoreHidden()) {
                    // The +1 skips the space that is appended next, so only the record itself is
                    // styled. For example, with "Chiefs" (length 6) the index is 7, and " 11-6"
                    // puts the record at indices 7 through 10.
                    val recordIdx = spannable.length + 1
                    spannable.append(" ").append(team.getRecordForGame(game, isHome))

                    spannable.scaleDefault(0.65f, recordIdx)
                    spannable.color(recordColor, recordIdx)
                    spannable.font("sans-serif-light", recordIdx)
                }
            }

            textView.text = spannable

            val teamLogo = if (Settings.instance.showLogos) team.logo(context) else null
            // When logos are turned off the value is null, so any logo from a previously bound
            // game is removed from the start slot.
            val logo = teamLogo?.apply { setBounds(0, 0, logoSize, logoSize) }
            textView.setStartDrawable(logo, true)

            // The marker is skipped for the row's own context team. A favorite opponent gets an
            // 11x13dp marker, and anything else clears the end slot.
            val favorite = if (team.isFavorite && team.id != this.team?.id) {
                AppCompatResources.getDrawable(context, ChiefsR.drawable.favorite_list)
            } else {
                null
            }?.apply { setBounds(0, 0, ScreenUtils.dpToPx(11), ScreenUtils.dpToPx(13)) }
            textView.setEndDrawable(favorite, true)
        } else {
            Timber.i("updateView, team is NULL for game ${game.id}")
            textView.text = "--"
            textView.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Live games hide this column, because their status appears in the right and bottom status
     * views instead.
     */
    private fun updateTimeView() {
        if (game.isLive) {
            findViewById<AppCompatTextView>(R.id.timeView).visibility = View.GONE
            return
        }

        val spannable = SpannableStringBuilder()

        findViewById<AppCompatTextView>(R.id.timeView).visibility = View.VISIBLE

        // A local copy of the mutable property, which lets Kotlin smart-cast it to non-null inside
        // the branch below.
        val team = team

        if (team != null) {
            val week = game.weekDisplay

            // For a completed game, the lines are a result, then the week if it is not blank, then
            // the date. If scores are hidden, the status text replaces the result.
            if (game.isComplete) {
                if (game.isScoreHidden()) {
                    spannable.append(game.statusDisplay(context, game.isScoreHidden())).append("\n")
                } else {
                    // A null winningTeamId counts as a tie. Otherwise the result is judged from
                    // the context team's side, so the same game can read Win in one team's list
                    // and Loss in another.
                    val gameWon = game.winningTeamId == team.id
                    val hasTie = game.winningTeamId == null

                    // Shootout is checked before overtime, so only one prefix is ever added. For
                    // example, an overtime loss reads "OT Loss".
                    if (game.isFinalShootOut) {
                        spannable.append("SO ")
                    } else if (game.isFinalOvertime) {
                        spannable.append("OT ")
                    }

                    if (hasTie) {
                        spannable.append("Tie")
                    } else if (gameWon) {
                        spannable.append("Win")
                        spannable.color(ContextCompat.getColor(context, ChiefsR.color.won), 0)
                    } else {
                        spannable.append("Loss")
                        spannable.color(ContextCompat.getColor(context, ChiefsR.color.lost), 0)
                    }

                    // The color, font and scale here are applied from index 0 while the result is
                    // still the only text, so a prefix such as "OT " is styled together with the
                    // word.
                    spannable.font("sans-serif-medium", 0)
                    spannable.scaleDefault(1.1f, 0)
                    spannable.append("\n")
                }

                if (!week.isBlank()) {
                    spannable.append(week).append("\n")
                }

                spannable.append(game.start.formatDate(context))
            } else if (game.isCancelledOrPostponed) {
                spannable.append(game.statusDisplay(context, game.isScoreHidden())).append("\n")

                if (!week.isBlank()) {
                    spannable.append(week).append("\n")
                }

                spannable.append(game.start.formatDate(context))
            } else {
                // For an upcoming game the lines are an optional "Game N" for a second game, then
                // the week, then the date, and finally either "TBD" or the start time.
                if (game.isTimeTBD) {
                    if (game.isGame2) {
                        spannable.append("Game ${game.gameNumber}\n")
                    }
                    if (!week.isBlank()) {
                        spannable.append(week).append("\n")
                    }
                    spannable.append(game.start.formatDate(context)).append("\n").append("TBD")
                } else {
                    if (game.isGame2) {
                        spannable.append("Game ${game.gameNumber}\n")
                    }
                    if (!week.isBlank()) {
                        spannable.append(week).append("\n")
                    }
                    spannable.append(game.start.formatDate(context)).append("\n").append(game.start.formatTime(context))
                }
            }
            findViewById<AppCompatTextView>(R.id.timeView).text = spannable
        } else {
            // Without a context team the column is shorter. It shows the status for finished or
            // cancelled games. Otherwise it shows "Game N" with the time unless the time is TBD,
            // or just the time or "TBD".
            if (game.isCompleteOrCancelled) {
                spannable.append(game.statusDisplay(context, game.isScoreHidden()))
            } else if (game.isGame2) {
                spannable.append("Game ${game.gameNumber}")

                if (!game.isTimeTBD) {
                    spannable.append('\n').append(game.start.formatTime(context))
                }
            } else {
                if (game.isTimeTBD) {
                    spannable.append("TBD")
                } else {
                    spannable.append(game.start.formatTime(context))
                }
            }
            findViewById<AppCompatTextView>(R.id.timeView).text = spannable
        }
    }

    /**
     * The two score views show actual scores for live or finished games. For upcoming games they
     * may show odds instead: spread or moneyline in the home view and the total in the away view.
     * The winner triangles are updated at the end.
     */
    private fun updateScores() {
        if (game.isLive || game.isComplete) {
            findViewById<TextView>(R.id.homeScoreView).text = "${game.homeScore}"
            findViewById<AppCompatTextView>(R.id.awayScoreView).text = "${game.awayScore}"
            findViewById<AppCompatTextView>(R.id.awayScoreView).setTextColor(if (game.isLive) inProgressScoreColor else scoreColor)
            findViewById<TextView>(R.id.homeScoreView).setTextColor(if (game.isLive) inProgressScoreColor else scoreColor)
            // The size and color are set again on every bind because the odds branch changes them
            // to 16sp and recordColor. A row reused for a played game would otherwise keep the
            // odds styling.
            findViewById<TextView>(R.id.homeScoreView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            findViewById<AppCompatTextView>(R.id.awayScoreView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // Hidden scores collapse both views even for live or finished games.
            findViewById<TextView>(R.id.homeScoreView).visibility = if (game.isScoreHidden()) View.GONE else View.VISIBLE
            findViewById<AppCompatTextView>(R.id.awayScoreView).visibility = if (game.isScoreHidden()) View.GONE else View.VISIBLE
        } else {
            // Odds appear only when the setting is on, the game has odds, and the game is not
            // cancelled or postponed. In every other case both views are hidden.
            if (Settings.instance.showOdds && game.hasOdds && !game.isCancelledOrPostponed) {
                val homeScoreView = findViewById<TextView>(R.id.homeScoreView)
                homeScoreView.text = game.odds?.spreadOrMoneyline(game.leagueId)
                val awayScoreView = findViewById<AppCompatTextView>(R.id.awayScoreView)
                awayScoreView.text = game.odds?.total

                homeScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                awayScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                awayScoreView.setTextColor(recordColor)
                homeScoreView.setTextColor(recordColor)

                homeScoreView.visibility = View.VISIBLE
                awayScoreView.visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.homeScoreView).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.awayScoreView).visibility = View.GONE
            }
        }

        if (game.isComplete && !game.isScoreHidden()) {
            // Each triangle shows only for the higher score. Equal scores hide both, and so do
            // unfinished games or hidden scores.
            findViewById<ImageView>(R.id.homeTriangleView).visibility = if (game.homeScore > game.awayScore) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.awayTriangleView).visibility = if (game.homeScore < game.awayScore) View.VISIBLE else View.GONE
        } else {
            findViewById<ImageView>(R.id.homeTriangleView).visibility = View.GONE
            findViewById<ImageView>(R.id.awayTriangleView).visibility = View.GONE
        }
    }

    /**
     * Each channel counts only when its list setting is on and its text is not null or blank. The
     * whole channel row is hidden for finished or cancelled games, or when neither channel counts.
     */
    private fun updateTvAndRadio() {
        val hasTv = if (Settings.instance.showTvInGameList) (game.tv?.isNotBlank() == true) else false
        val hasRadio = if (Settings.instance.showRadioInGameList) (game.radio?.isNotBlank() == true) else false

        if (game.isCompleteOrCancelled || (!hasTv && !hasRadio)) {
            findViewById<LinearLayout>(R.id.channelLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.channelLayout).visibility = View.VISIBLE

            if (hasTv) {
                // The themed TV icon chosen at construction is attached to the label through
                // addImage. The radio label below does the same with the radio icon.
                val text = SpannableString("a ${game.tv}").apply {
                    addImage(context, tvIconRes)
                }
                findViewById<AppCompatTextView>(R.id.tvTextView).text = text
                findViewById<AppCompatTextView>(R.id.tvTextView).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatTextView>(R.id.tvTextView).visibility = View.GONE
            }

            if (hasRadio) {
                val text = SpannableString("a ${game.radio}").apply {
                    addImage(context, radioIconRes)
                }
                findViewById<AppCompatTextView>(R.id.radioTextView).text = text
                findViewById<AppCompatTextView>(R.id.radioTextView).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatTextView>(R.id.radioTextView).visibility = View.GONE
            }
        }
    }

    /**
     * The alarm button is hidden for complete, cancelled or postponed games. Otherwise its icon
     * shows whether a game or team alarm exists.
     */
    private fun updateAlarmIcon() {
        if (game.isComplete || game.isCancelledOrPostponed) {
            findViewById<AppCompatImageView>(R.id.alarmImageView).visibility = View.GONE
        } else {
            findViewById<AppCompatImageView>(R.id.alarmImageView).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.alarmImageView).setImageDrawable(AlarmIconProvider.alarmIcon(context, game.hasGameOrTeamAlarm))
            // A new listener is made on each bind so that clicks act on the game bound right now.
            // The view's context must be a BaseActivity, or this cast throws ClassCastException.
            val alarmClickListener = AlarmClickListener(game, context as BaseActivity)
            findViewById<AppCompatImageView>(R.id.alarmImageView).setOnClickListener(alarmClickListener)
            findViewById<AppCompatImageView>(R.id.alarmImageView).setOnLongClickListener(alarmClickListener)
        }
    }

    /**
     * This runs only for live games. It shows the field, then either a halftime or pregame label,
     * or the full live status with the bottom line and possession markers. If there is no football
     * data, all live elements are hidden.
     */
    private fun updateFootballStatus() {
        val live = game.footballLive

        if (live != null) {
            // ViewStub.inflate can run only once because it replaces the stub in the hierarchy.
            // The null check keeps that call on the first use only, and after that the stored view
            // is reused.
            if (footballField == null) {
                // The margins are applied to the layout params that the stub hands over to the
                // inflated field, giving 6dp on the bottom, left and right.
                footballField = findViewById<ViewStub>(R.id.footballFieldStub).inflate() as FootballFieldView
                (footballField?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = ScreenUtils.dpToPx(6)
                (footballField?.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = ScreenUtils.dpToPx(6)
                (footballField?.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = ScreenUtils.dpToPx(6)
            }

            footballField?.visibility = View.VISIBLE
            footballField?.bindLiveGame(game, ScreenUtils.dpToPx(28))

            // Halftime and pregame show only a short right-side label. The bottom line is hidden,
            // and the possession markers keep whatever updateTeamView set.
            if (live.isHalftime || live.isPregameOrWarmup) {
                findViewById<AppCompatTextView>(R.id.rightStatusTextView).text = if (live.isHalftime) "Halftime" else "Pregame"
                findViewById<FrameLayout>(R.id.bottomStatusLayout).visibility = View.GONE
            } else {
                val info = live.liveStatus(highlightColor, false)

                findViewById<AppCompatTextView>(R.id.rightStatusTextView).text = info
                findViewById<FrameLayout>(R.id.bottomStatusLayout).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.bottomStatusTextView).visibility = View.VISIBLE

                // A delayed or suspended game replaces statusLine1 with ticker text in
                // highlightColor. updateContent resets that color on the next bind.
                if (game.isDelayed || game.isSuspended) {
                    findViewById<AppCompatTextView>(R.id.bottomStatusTextView).text = getSuspendedOrDelayedText()
                    findViewById<AppCompatTextView>(R.id.bottomStatusTextView).setTextColor(highlightColor)
                } else {
                    findViewById<AppCompatTextView>(R.id.bottomStatusTextView).text = live.statusLine1
                }

                // Both sides get a drawable, either the possession icon or the empty one, so a
                // change of possession replaces the previous marker.
                val homePossessionIcon = getPossessionDrawable(live.isHomePossession(game))
                val awayPossessionIcon = getPossessionDrawable(live.isAwayPossession(game))

                // When logos are shown, the start slot already holds the logo, so the marker goes
                // at the end and replaces any favorite marker. Without logos, the start slot is
                // free.
                if (Settings.instance.showLogos) {
                    findViewById<TextView>(R.id.homeNameView).setEndDrawable(homePossessionIcon, true)
                    findViewById<AppCompatTextView>(R.id.awayNameView).setEndDrawable(awayPossessionIcon, true)
                } else {
                    findViewById<TextView>(R.id.homeNameView).setStartDrawable(homePossessionIcon, true)
                    findViewById<AppCompatTextView>(R.id.awayNameView).setStartDrawable(awayPossessionIcon, true)
                }
            }
        } else {
            // Without live data a recycled row must not keep another game's field and status.
            hideFieldViews()
            findViewById<FrameLayout>(R.id.bottomStatusLayout).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.rightStatusTextView).visibility = View.GONE
        }
    }

    /**
     * The text uses the live ticker if there is one, and otherwise a delayed or suspended string.
     * A suspended game whose start time lies ahead gets a restart time, for example "<ticker> •
     * Restart at 7:00 PM" for today or "<ticker> • Restart <date> <time>" for a later day.
     */
    private fun getSuspendedOrDelayedText(): String {
        val ticker = game.live?.ticker ?: if (game.isDelayed) {
            context.getString(ChiefsR.string.game_status_delayed)
        } else {
            context.getString(ChiefsR.string.game_status_suspended)
        }

        return if (game.isSuspended && game.start.isAfterNow()) {
            ticker + " • Restart " + StringBuilder().apply {
                if (game.start.isToday()) {
                    append("at ")
                } else {
                    append(game.start.formatDate(context)).append(' ')
                }
                append(game.start.formatTime(context))
            }
        } else {
            ticker
        }
    }

    /**
     * Returns the cached drawable if there is one. Otherwise it loads the drawable, stores it, and
     * sets its bounds to 17dp wide. The possession variant is chosen by AppConfig.isDarkTheme()
     * when it is first loaded.
     */
    private fun getPossessionDrawable(hasPossession: Boolean): Drawable? {
        if (hasPossession) {
            // The also block is attached to getDrawable, not to the elvis result, so the caching
            // and bounds setting run only when the cache was empty.
            return possessionIcon ?: AppCompatResources.getDrawable(context, if (AppConfig.isDarkTheme()) ChiefsR.drawable.possession_icon else ChiefsR.drawable.possession_icon_light)
                .also {
                    possessionIcon = it
                    it?.setBounds(0, 0, ScreenUtils.dpToPx(17), ScreenUtils.dpFloatToPx(14.666666f))
                }
        } else {
            return noPossessionIcon ?: AppCompatResources.getDrawable(context, ChiefsR.drawable.possession_icon_none)
                .also {
                    noPossessionIcon = it
                    it?.setBounds(0, 0, ScreenUtils.dpToPx(17), ScreenUtils.dpFloatToPx(14.666666f))
                }
        }
    }

    /**
     * Safe-call hiding leaves fields that were never inflated untouched.
     */
    private fun hideFieldViews() {
        footballField?.visibility = View.GONE
        baseballField?.visibility = View.GONE
    }


    private fun getProbablePitchersLine(): CharSequence {
        var away: CharSequence = game.listPreview?.awayProbable?.probableLine(game.awayTeam) ?: ""
        val home: CharSequence = game.listPreview?.homeProbable?.probableLine(game.homeTeam) ?: ""

        if (!away.isBlank() && !home.isBlank()) {
            away = SpannableStringBuilder(away).append("  •  ").append(home)
        }

        return away
    }

    /**
     * These are square logo bounds in pixels, computed once when the companion object is first
     * used, with 18dp for short names and 24dp for long names.
     */
    companion object {
        val shortNameWidth = ScreenUtils.dpToPx(18)
        val longNameWidth = ScreenUtils.dpToPx(24)
    }
}
