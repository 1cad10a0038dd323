/*
 * Fills a hockey play row in one of two modes that share updateTeam, which shows either a logo or
 * the team's short name. bindPlay shows the formatted time and the full description, sets the
 * event prefix in medium weight for scores and penalties, colors it red for penalties and
 * highlights scoring rows. bindCompactPlay styles any non-null event the same way, puts the score
 * under the time when present and leaves the background untouched.
 */
package com.selterex.app.ui.game

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.selterex.app.R
import com.selterex.app.extensions.themeColor
import com.selterex.app.model.Settings
import com.selterex.library.base.extensions.foregroundColor
import com.selterex.library.base.extensions.typeface
import com.selterex.library.base.model.Play
import com.sports.scores.football.schedule.kansas_city.chiefs.R.color

class HockeyPlayView : FrameLayout {

    private val scoreBackgroundColor = themeColor(color.score_background_dark, color.score_background_light)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Same logo-or-name rule as the basketball row, but uses shortName rather than a length-capped
     * name.
     */
    private fun updateTeam(play: Play) {
        val teamString = play.team?.shortName.orEmpty()
        // Logo is shown only when enabled and available; otherwise the team name is shown
        val displayImage = Settings.instance.showLogos && play.team?.logo(context)?.also {
            findViewById<AppCompatImageView>(R.id.logoView).setImageDrawable(it)
        } != null

        findViewById<ImageView>(R.id.logoView).visibility = if (displayImage) VISIBLE else GONE
        findViewById<TextView>(R.id.teamView).also {
            it.text = teamString
            it.visibility = if (displayImage) GONE else VISIBLE
        }
    }

    @SuppressLint("SetTextI18n")
    fun bindPlay(play: Play) {
        updateTeam(play)

        findViewById<TextView>(R.id.timeView).text = play.timeDisplay

        val event = play.event
        // Styling needs both a penalty or score flag and a non-blank event; otherwise
        // fullDescription is shown plain.
        val hasEvent = play.isPenalty || play.isScore
        if (!hasEvent || event.isNullOrBlank()) {
            findViewById<TextView>(R.id.descriptionView).text = play.fullDescription
        } else {
            // The span covers the first event.length characters of fullDescription, so the event
            // is expected to be its prefix and no longer than it.
            val detailText = SpannableString(play.fullDescription)
                .also { it.typeface("sans-serif-medium", 0, event.length) }
                .also {
                    if (play.isPenalty) {
                        // Only penalties turn red; a scoring play keeps the normal color and gets
                        // just the medium typeface.
                        it.foregroundColor(ContextCompat.getColor(context, color.red), 0, event.length)
                    }
                }
            findViewById<TextView>(R.id.descriptionView).text = detailText
        }

        setBackgroundColor(when {
            play.isScore -> scoreBackgroundColor
            else -> Color.TRANSPARENT
        })
    }

    @SuppressLint("SetTextI18n")
    fun bindCompactPlay(play: Play) {
        updateTeam(play)

        val event = play.event
        // Only null is checked here, so an empty event still takes this branch with a zero-length
        // span. A non-null event shows fullDescription, while null shows the shorter description.
        if (event != null) {
            SpannableString(play.fullDescription)
                .also { it.typeface("sans-serif-medium", 0, event.length) }
                .also { findViewById<TextView>(R.id.descriptionView).text = it }
        } else {
            findViewById<TextView>(R.id.descriptionView).text = play.description
        }

        // With a score the time column stacks timeDisplay over the score, as in "12:05\n2-1";
        // without one it shows the raw time rather than timeDisplay.
        play.score?.let { score ->
            findViewById<TextView>(R.id.timeView).text = "${play.timeDisplay}\n$score"
        } ?: run {
            findViewById<TextView>(R.id.timeView).text = play.time
        }
    }
}
