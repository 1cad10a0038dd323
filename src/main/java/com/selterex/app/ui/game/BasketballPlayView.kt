/*
 * Fills a basketball play row with the clock, the description and the team, shown as a logo when
 * logos are enabled and one is available, or as a short name otherwise. The background marks
 * scoring plays.
 */
package com.selterex.app.ui.game

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.selterex.app.R
import com.selterex.app.extensions.themeColor
import com.selterex.app.model.Settings
import com.selterex.library.base.model.Play
import com.sports.scores.football.schedule.kansas_city.chiefs.R.color

class BasketballPlayView : FrameLayout {

    private val scoreBackgroundColor = themeColor(color.score_background_dark, color.score_background_light)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun bindPlay(play: Play) {
        findViewById<TextView>(R.id.timeView).text = when {
            // A null or blank clock shows "0:00", so the time column is never empty.
            !play.time.isNullOrBlank() -> play.time
            else -> "0:00"
        }
        findViewById<TextView>(R.id.descriptionView).text = play.description.orEmpty()
        // Set on the text view even when the logo hides it, so switching to the name needs no
        // second lookup.
        val teamString = play.team?.shortNameMax5.orEmpty()
        // Logo is shown only when enabled and available; otherwise the team name is shown
        val displayImage = Settings.instance.showLogos && play.team?.logo(context)?.also {
            findViewById<AppCompatImageView>(R.id.logoView).setImageDrawable(it)
        } != null
        // The logo and team name always get opposite visibility, so exactly one is shown.
        findViewById<ImageView>(R.id.logoView).visibility = if (displayImage) VISIBLE else GONE
        findViewById<TextView>(R.id.teamView).also {
            it.text = teamString
            it.visibility = if (displayImage) GONE else VISIBLE
        }

        // Reset on every bind, so a recycled row does not keep an earlier score highlight.
        setBackgroundColor(if (play.isScore) scoreBackgroundColor else Color.TRANSPARENT)
    }
}
