/*
 * Renders one row of a team's schedule as the opponent, home or away marker, result or start time,
 * alarm button and broadcast channels. The row inflates from XML, and its themed colors, icons and
 * logo size are resolved once when it is constructed. setGame works out from the schedule team's
 * side who the opponent is, then fills the child views through the private bind helpers.
 * showByeWeek reuses the same row for a week with no game. Each helper sets visibility both ways,
 * so a row can be bound again with other data.
 */
package com.selterex.app.ui.team

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.selterex.app.extensions.isScoreHidden
import com.selterex.app.extensions.setEndDrawable
import com.selterex.app.extensions.setStartDrawable
import com.selterex.app.extensions.themeColor
import com.selterex.app.extensions.themeDrawable
import com.selterex.app.model.Settings
import com.selterex.app.ui.AlarmClickListener
import com.selterex.app.ui.activities.BaseActivity
import com.selterex.app.ui.views.GameView
import com.selterex.app.utils.ScreenUtils
import com.selterex.app.utils.AlarmIconProvider
import com.selterex.library.base.extensions.toDateDisplay
import com.selterex.library.base.extensions.toTimeDisplay
import com.selterex.library.base.extensions.foregroundColor
import com.selterex.library.base.extensions.fontFamily
import com.selterex.library.base.extensions.iconSpan
import com.selterex.library.base.extensions.relativeSizeRange
import com.selterex.library.base.extensions.relativeSize
import com.selterex.library.base.extensions.textStyle
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Poll
import com.selterex.library.base.model.Team
import com.selterex.app.R as AppR
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * attrs is non-null, so this view is built through XML inflation. The code expects children with
 * ids alarmImageView, teamNameView, statusView, channelLayout, tvTextView, radioTextView, atVsView
 * and container.
 */
class TeamGameView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    /**
     * These four values are resolved from the theme once, at construction, so a row built before a
     * theme change keeps the old colors and icons until it is created again.
     */
    @ColorInt
    private val recordColor = themeColor(R.color.game_record_dark, R.color.game_record_light)
    @ColorInt
    private val rankColor = themeColor(R.color.white, android.R.color.black)
    @DrawableRes
    private val tvIcon = themeDrawable(R.drawable.icon_tv_dark, R.drawable.icon_tv_light)
    @DrawableRes
    private val radioIcon = themeDrawable(R.drawable.icon_radio_dark, R.drawable.icon_radio_light)

    /**
     * Logos are square at this size. The setting is read only here, so changing it later does not
     * resize logos in existing rows.
     */
    private val logoSize = if (Settings.instance.showLongTeamNames) GameView.longNameWidth else GameView.shortNameWidth

    /**
     * The alarm shows only for games that can still be played. A new AlarmClickListener handles
     * both tap and long press.
     */
    private fun bindAlarm(game: Game) {
        if (!game.isComplete && !game.isCancelledOrPostponed) {
            findViewById<AppCompatImageView>(AppR.id.alarmImageView).also {
                it.visibility = View.VISIBLE
                it.setImageDrawable(
                    AlarmIconProvider.alarmDrawable(
                        context,
                        game.hasGameOrTeamAlarm
                    )
                )
                // The view's context must be a BaseActivity, or this cast throws.
                val listener = AlarmClickListener(game, context as BaseActivity)
                it.setOnClickListener(listener)
                it.setOnLongClickListener(listener)
            }
        } else {
            // Hiding it explicitly clears an alarm left visible by an earlier bind of this view.
            findViewById<AppCompatImageView>(AppR.id.alarmImageView).visibility = View.GONE
        }
    }

    private fun bindTeamName(game: Game, team: Team, isHome: Boolean) {
        val builder = SpannableStringBuilder()

        // Should team name be on two lines?
        val isMultiline = Settings.instance.showLongTeamNames

        // A team with no poll rank maps to 0 and gets no prefix. For rank 5, "5 " is written bold
        // in rankColor before the name.
        val rank = Poll.rankFor(team) ?: 0
        if (rank > 0) {
            builder.append(rank.toString())

            // Style rank
            builder.textStyle(Typeface.BOLD, 0)
            builder.foregroundColor(rankColor, 0)
            builder.append(" ")
        }

        if (isMultiline) {
            val fullName = team.fullNameBreak
            val breakIndex = fullName.indexOf("\n")
            val startLen = builder.length
            builder.append(fullName)
            // A name with no line break keeps full size. When it has one, only the text before the
            // break is shrunk to 70%. breakIndex is relative to the name, which starts at startLen.
            if (breakIndex > -1) {
                builder.relativeSizeRange(0.7f, startLen, startLen + breakIndex)
            }
            // maxLines is set on every bind so it follows the current setting for the line break
            // in the name.
            findViewById<AppCompatTextView>(AppR.id.teamNameView).apply { maxLines = 2 }
        } else {
            builder.append(team.name)
            findViewById<AppCompatTextView>(AppR.id.teamNameView).apply { maxLines = 1 }
        }

        if (!game.isPreseason) {
            // If the builder holds 10 characters, the space lands at index 10 and the record
            // styling starts at 11. The name itself stays unstyled.
            val recordStart = builder.length + 1 // +1 for leading space
            builder.append(" ").append(team.getRecordForGame(game, isHome))
            builder.relativeSize(0.7f, recordStart)
            builder.foregroundColor(recordColor, recordStart)
            builder.fontFamily("sans-serif-light", recordStart)
        }
        findViewById<AppCompatTextView>(AppR.id.teamNameView).text = builder

        // With logos off, or when the team has no logo, a null start drawable is passed so an
        // earlier bind's logo is removed.
        findViewById<AppCompatTextView>(AppR.id.teamNameView).setStartDrawable(
            if (Settings.instance.showLogos) {
                team.logo(context)?.also {
                    it.setBounds(0, 0, logoSize, logoSize)
                }
            } else {
                null
            },
            true
        )

        findViewById<AppCompatTextView>(AppR.id.teamNameView).setEndDrawable(
            if (team.isFavorite) {
                // The favorite marker is sized to 11 by 13 dp. Non-favorites get null so a stale
                // marker is cleared.
                AppCompatResources.getDrawable(context, R.drawable.favorite_list)?.also {
                    it.setBounds(
                        0,
                        0,
                        ScreenUtils.dpToPx(11),
                        ScreenUtils.dpToPx(13)
                    )
                }
            } else {
                null
            },
            true
        )
    }

    /**
     * One of four layouts is chosen in this order: completed, then cancelled, postponed or
     * delayed, then time TBD, then scheduled. Only the scheduled layout adds a start time.
     */
    private fun bindStatus(game: Game, team: Team, isHome: Boolean) {
        val builder = SpannableStringBuilder()

        val week = game.weekDisplay
        if (game.isComplete) {
            if (!game.isScoreHidden()) {
                // The score puts the schedule team first. For an away team, with home 17 and away
                // 24, it reads "24-17".
                val text = if (isHome) {
                    "${game.homeScore}-${game.awayScore}"
                } else {
                    "${game.awayScore}-${game.homeScore}"
                }
                // A missing winner counts as a tie, which gets no color. Otherwise a win or a loss
                // is judged against the schedule team's id.
                val isTie = game.winningTeamId == null
                val isWin = game.winningTeamId == team.id
                // A shootout takes priority over overtime, so a game flagged as both shows only
                // "SO ".
                if (game.isFinalShootOut) {
                    builder.append("SO ")
                } else if (game.isFinalOvertime) {
                    builder.append("OT ")
                }
                if (isTie) {
                    builder.append("Tie ")
                } else {
                    if (isWin) {
                        builder.append("Win ")
                        builder.foregroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.won
                            ),
                            0
                        )
                    } else {
                        builder.append("Loss ")
                        builder.foregroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.lost
                            ),
                            0
                        )
                    }
                }

                // Font and 1.1x size are applied from index 0 after the score is appended, so they
                // reach the whole result line, not the week or date below it.
                builder.append(text)
                builder.fontFamily("sans-serif-medium", 0)
                builder.relativeSize(1.1f, 0)

                // New line
                builder.append("\n")
            }

            if (week.isNotBlank()) {
                builder.append(week).append("\n")
            }
            // A completed game with a hidden score still shows its week and date.
            builder.append(game.start.toDateDisplay(context))
        } else if (game.isCancelledOrPostponed || game.isDelayed) {
            // The status text is given the hidden-score flag, so it may leave out scores.
            builder.append(game.statusDisplay(context, game.isScoreHidden())).append("\n")
            if (week.isNotBlank()) {
                builder.append(week).append("\n")
            }
            builder.append(game.start.toDateDisplay(context))
        } else if (game.isTimeTBD) {
            if (week.isNotBlank()) {
                builder.append(week).append("\n")
            } else if (game.isGame2) {
                builder.append("Game ${game.gameNumber}\n")
            }
            builder.append(game.start.toDateDisplay(context))
        } else {
            if (week.isNotBlank()) {
                builder.append(week).append("\n")
            } else if (game.isGame2) {
                builder.append("Game ${game.gameNumber}\n")
            }
            builder.append(game.start.toDateDisplay(context)).append("\n")
            builder.append(game.start.toTimeDisplay(context))
        }

        findViewById<AppCompatTextView>(AppR.id.statusView).text = builder
    }

    private fun bindChannels(game: Game) {
        val showTv = Settings.instance.showTvInGameList
        val showRadio = Settings.instance.showRadioInGameList

        // A channel counts only when its setting is on and the game has non-blank text for it.
        val hasTv = if (showTv) {
            game.tv?.isNotBlank() == true
        } else {
            false
        }
        val hasRadio = if (showRadio) {
            game.radio?.isNotBlank() == true
        } else {
            false
        }

        // Channels are hidden for finished or cancelled games even when the data is present.
        if (!game.isCompleteOrCancelled && (hasTv || hasRadio)) {
            findViewById<LinearLayout>(AppR.id.channelLayout).visibility = View.VISIBLE

            // TV
            if (hasTv) {
                // iconSpan applies the themed TV icon resolved at construction to this text.
                val tv = SpannableString("a ${game.tv}")
                tv.iconSpan(context, tvIcon)
                findViewById<AppCompatTextView>(AppR.id.tvTextView).text = tv
                findViewById<AppCompatTextView>(AppR.id.tvTextView).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatTextView>(AppR.id.tvTextView).visibility = View.GONE
            }

            // Radio
            if (hasRadio) {
                val radio = SpannableString("a ${game.radio}")
                radio.iconSpan(context, radioIcon)
                findViewById<AppCompatTextView>(AppR.id.radioTextView).text = radio
                findViewById<AppCompatTextView>(AppR.id.radioTextView).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatTextView>(AppR.id.radioTextView).visibility = View.GONE
            }
        } else {
            // Hiding the whole layout is enough, because the inner TV and radio views are not
            // updated on this path.
            findViewById<LinearLayout>(AppR.id.channelLayout).visibility = View.GONE
        }
    }

    // region Public Methods

    fun setGame(game: Game, scheduleTeam: Team) {
        // isHome describes the schedule team. The opponent is the other side of the game.
        val isHome = game.homeId == scheduleTeam.id
        val opponent = if (isHome) game.awayTeam else game.homeTeam
        // If the opponent team is null, nothing is bound and the row keeps whatever it showed
        // before.
        opponent?.let {
            bindAlarm(game)
            bindChannels(game)
            // The opponent's home flag is the inverse of the schedule team's, so its record comes
            // from its own side of the game.
            bindTeamName(game, it, !isHome)
            bindStatus(game, scheduleTeam, isHome)

            val text = if (isHome) {
                "vs"
            } else {
                "@"
            }
            // setGame sets only the text of atVsView, not its visibility.
            findViewById<AppCompatTextView>(AppR.id.atVsView).text = text
        }
    }

    /**
     * The bye row hides the marker, alarm and channels, and overwrites the status and name text.
     */
    fun showByeWeek(week: Int) {
        findViewById<AppCompatTextView>(AppR.id.atVsView).visibility = View.GONE
        findViewById<AppCompatImageView>(AppR.id.alarmImageView).visibility = View.GONE
        findViewById<LinearLayout>(AppR.id.channelLayout).visibility = View.GONE
        // For week 7 this is the localized week label, a space, then "7".
        findViewById<AppCompatTextView>(AppR.id.statusView).text = resources.getString(R.string.week) + " " + week
        findViewById<AppCompatTextView>(AppR.id.teamNameView).text = resources.getString(R.string.bye_week)
    }

    // endregion

    override fun onFinishInflate() {
        // The container's ripple background comes from the current theme in Settings and is set
        // once, right after the children exist.
        super.onFinishInflate()

        // Set background according to the user's theme
        findViewById<LinearLayout>(AppR.id.container).background = Settings.instance.theme.rippleListDrawable()
    }
}
