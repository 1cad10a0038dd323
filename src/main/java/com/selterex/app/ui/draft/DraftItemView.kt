/*
 * Renders one draft pick as a row: assigning `pick` binds it into the child views. Each child is
 * found through a lazily built cache keyed by view id. The pick-number and team texts are two-line
 * spannables whose second line is restyled. Drafted picks open DraftPickDetailActivity on click,
 * and the companion `buildTitle` composes the player line.
 */
package com.selterex.app.ui.draft

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.selterex.app.R as AppR
import com.selterex.app.model.Settings
import com.selterex.app.utils.AlarmIconProvider
import com.selterex.library.base.extensions.SpanExtensions
import com.selterex.library.base.model.DraftPick
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class DraftItemView : LinearLayout {

    /**
     * Only a non-null assignment triggers binding, so setting null stores null but leaves the
     * previous pick's text, images and click listener on screen.
     */
    var pick: DraftPick? = null
        set(value) {
            field = value
            if (value != null) {
                bindPick(value)
            }
        }

    /**
     * Created on the first `findCachedView` call rather than at construction, so lookups work
     * regardless of which constructor ran.
     */
    private lateinit var viewCache: HashMap<Int, View?>

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * A cached entry is returned when it casts to T; otherwise the id is looked up with
     * findViewById and stored. A null lookup is stored too, but it still misses the cast on later
     * calls and is looked up again.
     */
    fun <T : View?> findCachedView(resId: Int): T? {
        if (!::viewCache.isInitialized) {
            viewCache = HashMap()
        }
        return viewCache[resId] as? T ?: findViewById<T>(resId).apply {
            viewCache[resId] = this
        }
    }

    private fun bindPick(pick: DraftPick) {
        // Round/Pick #
        if (pick.roundPick != pick.overallPick) {
            // A differing overall pick adds a second line: roundPick 5, overallPick 37 gives
            // "5\n37". Styling starts at the newline, so only "37" is shrunk to 70% and tinted
            // with the themed colour. When both numbers match, only the round pick is shown.
            val spannedString = SpannableString("${pick.roundPick}\n${pick.overallPick}")
            SpanExtensions.relativeSize(spannedString, 0.7f, from = spannedString.indexOf("\n"))
            SpanExtensions.foregroundColor(spannedString, AlarmIconProvider.themedColor(R.color.game_record_dark, R.color.game_record_light), from = spannedString.indexOf("\n"))
            findCachedView<AppCompatTextView>(AppR.id.pickNumber)?.text = spannedString
        } else {
            findCachedView<AppCompatTextView>(AppR.id.pickNumber)?.text = pick.roundPick.toString()
        }

        // Logo
        if (Settings.instance.showLogos) {
            // The same cached image view is used for both the drawable and its visibility, and it
            // is made visible again here when logos are re-enabled.
            findCachedView<AppCompatImageView>(AppR.id.teamIcon)?.setImageDrawable(pick.team?.logo(context))
            findCachedView<AppCompatImageView>(AppR.id.teamIcon)?.visibility = View.VISIBLE
        } else {
            findCachedView<AppCompatImageView>(AppR.id.teamIcon)?.visibility = View.GONE
        }

        // Team
        pick.fromTeam?.let { fromTeam ->
            val spannedString = SpannableString("${pick.team?.nameModified}\n\u21c6\ufe0e ${fromTeam.nameModified}")
            // A traded pick shows the team, then a second line with a swap arrow and the source
            // team, in light type at 80%. U+FE0E requests text rather than emoji presentation of
            // the arrow.
            SpanExtensions.fontFamily(spannedString, "sans-serif-light", from = spannedString.indexOf("\n"))
            SpanExtensions.relativeSize(spannedString, 0.8f, from = spannedString.indexOf("\n"))
            findCachedView<AppCompatTextView>(AppR.id.teamName)?.text = spannedString
        } ?: run {
            findCachedView<AppCompatTextView>(AppR.id.teamName)?.text = pick.team?.nameModified
        }

        // Title
        findCachedView<AppCompatTextView>(AppR.id.draftChoice)?.text = if (pick.drafted) buildTitle(pick) else ""

        // Click
        if (pick.drafted) {
            // The listener is replaced on every bind and cleared for undrafted picks, so a rebound
            // view never keeps a previous pick's click target.
            setOnClickListener {
                DraftPickDetailActivity.launch(pick.overallPick, context)
            }
        } else {
            setOnClickListener(null)
        }
    }

    companion object {
        /**
         * Builds the name on the first line and "position • school" on the second, in light type
         * at 88% size.
         */
        fun buildTitle(pick: DraftPick) =
            SpannableString("${pick.name}\n${pick.position} • ${pick.school}").apply {
                SpanExtensions.fontFamily(this, "sans-serif-light", from = indexOf("\n"))
                SpanExtensions.relativeSize(this, 0.88f, from = indexOf("\n"))
            }
    }
}
