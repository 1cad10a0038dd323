/*
 * Fills a baseball play row: the title view gets the play title plus, when outs are known, a
 * smaller, lighter outs line. The description view gets the play text plus, when a score exists, a
 * "Score:" line. Both strings come from the play using the app's locale. The row background marks
 * scoring plays.
 */
package com.selterex.app.ui.game

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.selterex.app.R
import com.selterex.app.SportsApp
import com.selterex.app.extensions.themeColor
import com.selterex.library.base.extensions.relativeSize
import com.selterex.library.base.extensions.typeface
import com.selterex.library.base.model.baseball.BaseballPlay
import com.selterex.library.base.util.LocaleUtils
import com.sports.scores.football.schedule.kansas_city.chiefs.R.color

class BaseballPlayView : FrameLayout {

    /**
     * Computed once at construction from the dark and light score background resources through
     * themeColor.
     */
    private val scoreBackgroundColor = themeColor(color.score_background_dark, color.score_background_light)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun bindPlay(play: BaseballPlay) {
        play.outs?.let { outs ->
            val outsFormatted = when (outs) {
                0 -> "No outs"
                1 -> "1 Out"
                else -> "${outs} Outs"
            }
            // orEmpty keeps the span offsets valid on a null title, which gives "\nNo outs" with
            // styling from index 1.
            val title = play.title(LocaleUtils.locale(SportsApp.appContext)).orEmpty()
            with(SpannableStringBuilder("$title\n$outsFormatted")) {
                // Styling starts at title.length + 1, the first character after the newline, so
                // only the outs line is restyled; a title "Single" (6 characters) starts it at
                // index 7.
                relativeSize(0.9f, title.length + 1)
                typeface("sans-serif-light", title.length + 1)
                findViewById<TextView>(R.id.titleView).text = this
            }
        } ?: run {
            // Without outs, the localized title is shown unstyled, whether null or not.
            findViewById<TextView>(R.id.titleView).text = play.title(LocaleUtils.locale(SportsApp.appContext))
        }
        play.score?.let { score ->
            val text = play.text(LocaleUtils.locale(SportsApp.appContext)).orEmpty()
            // Same offset rule as the title: the typeface starts just after the play text's
            // newline, so only the "Score:" line changes.
            SpannableStringBuilder("$text\nScore: $score")
                .also { it.typeface("sans-serif", text.length + 1) }
                .also { findViewById<TextView>(R.id.descriptionView).text = it }
        } ?: run {
            findViewById<TextView>(R.id.descriptionView).text = play.text(LocaleUtils.locale(SportsApp.appContext))
        }

        // Sets the background on every bind, so a recycled row loses an earlier highlight.
        setBackgroundColor(if (play.isScore) scoreBackgroundColor else Color.TRANSPARENT)
    }
}
