/*
 * Draws one play of a football drive. The left column shows the period, or the clock over the
 * period outside college football. The center shows down and distance over the yard line. The
 * description is added and scoring plays get a background. A border paint, colored in
 * onFinishInflate, draws a line along the bottom edge in onDraw.
 */
package com.selterex.app.ui.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.SpannableString
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selterex.app.AppConfig
import com.selterex.app.R
import com.selterex.app.SportsApp
import com.selterex.app.extensions.themeColor
import com.selterex.library.base.extensions.foregroundColor
import com.selterex.library.base.model.League
import com.selterex.library.base.model.football.FootballPlay
import com.sports.scores.football.schedule.kansas_city.chiefs.R.color

class DrivePlayView : LinearLayout {

    private val secondaryColor = themeColor(color.game_play_secondary_dark, color.game_play_secondary_light)
    private val scoreBackgroundColor = themeColor(color.score_background_dark, color.score_background_light)
    private val borderPaint = Paint()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun bindPlay(play: FootballPlay, leagueId: Int) {
        // Turns the quarter number into a league-specific period label used in both branches
        // below.
        val period = League.periodOrdinal(play.quarter, leagueId)

        // College football rows show only the period, with no clock line.
        if (League.isCFB(leagueId)) {
            findViewById<TextView>(R.id.leftView).text = period
        } else {
            // A blank or null clock falls back to "0:00"; with "12:34" and "2nd" the text is
            // "12:34\n2nd", and secondary color starts at index 6.
            val time = when {
                !play.time.isNullOrBlank() -> play.time
                else -> "0:00"
            }.orEmpty()
            SpannableString("$time\n$period")
                .also { it.foregroundColor(secondaryColor, time.length + 1) }
                .also { findViewById<TextView>(R.id.leftView).text = it }
        }


        val down = play.downAndDistance.orEmpty()
        val yard = play.yardLine.orEmpty()
        // The color starts at down.length, which is the newline, so the yard line is shown in the
        // secondary color: "3rd & 5" starts it at index 7.
        SpannableString("$down\n$yard")
            .also { it.foregroundColor(secondaryColor, down.length) }
            .also { findViewById<TextView>(R.id.centerView).text = it }

        findViewById<TextView>(R.id.descriptionView).text = play.description
        // A null scoringPlay counts as not scoring.
        setBackgroundColor(if (play.scoringPlay == true) scoreBackgroundColor else Color.TRANSPARENT)

    }

    /**
     * The line sits on the last pixel row, y = height - 1, spanning the full width.
     */
    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Bottom border line
        canvas.drawLine(0f, height - 1f, width.toFloat(), height - 1f, borderPaint)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Colored after inflation from the theme flag; until then onDraw uses the paint's default
        // color.
        borderPaint.color = ContextCompat.getColor(
            SportsApp.appContext,
            if (AppConfig.isDarkTheme) color.game_border_bottom_dark
            else color.game_border_bottom_light
        )
    }
}
