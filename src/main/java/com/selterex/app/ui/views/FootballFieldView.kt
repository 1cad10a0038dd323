/*
 * Draws the drive state on a football field: team-colored end zones with short names, a ball
 * indicator, a progress bar over the drive so far, and a first-down line. bindLiveGame and
 * bindFieldInfo store the game and FootballFieldInfo, set the live flag, size the playing area
 * through computeYardScale and then call updateDisplay. updateDisplay hides every marker and shows
 * again only those the data supports. Yard positions from 0 to 100 become pixel offsets through
 * fieldWidth and yardScale, and positionView anchors each marker from the home or away side
 * depending on which team has the ball.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R as AppR
import com.selterex.app.utils.Dimens
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.football.FootballFieldInfo
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

class FootballFieldView : FrameLayout {

    private var game: Game? = null
    private var fieldInfo: FootballFieldInfo? = null
    /**
     * Pixel width of the playing area between the end zones; it is 0 until a bind or
     * setOverallWidth sets it.
     */
    private var fieldWidth = 0
    /**
     * Pixels per yard, equal to fieldWidth / 100; used for the first-down distance.
     */
    private var yardScale = 0.0
    private var viewCache: HashMap<Int, View>? = null
    /**
     * True after bindLiveGame and false after bindFieldInfo. In non-live mode the end zones are
     * left untouched and no first-down line is shown.
     */
    private var isLive = true

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    // Converts a yard position (0..100) into a pixel offset across the field width.
    private fun yardsToPixels(yards: Int?): Int? {
        // A null input gives a null result, so callers can fall back with ?:. For example, 25
        // yards on a 400 px field gives 100 px.
        return if (yards != null) {
            ((yards.toFloat() / 100) * fieldWidth).toInt()
        } else {
            null
        }
    }

    /**
     * The playing area is the screen width minus both end zones and the caller's margins. For
     * example, a 1080 px screen with 60 px end zones (120 px for both) and no margins gives
     * fieldWidth 960 and yardScale 9.6.
     */
    private fun computeYardScale(sideMargins: Int) {
        val endzoneWidth =
            resources.getDimension(R.dimen.football_field_endzone_width) * 2
        fieldWidth = Dimens.screenWidth() - (endzoneWidth.roundToInt() + sideMargins)
        yardScale = fieldWidth.toDouble() / 100
    }

    // Anchors the view to the home (start) or away (end) side with the given margin.
    private fun positionView(view: View, margin: Int, isHome: Boolean) {
        val layoutParams = view.layoutParams as LayoutParams
        layoutParams.leftMargin = if (isHome) margin else 0
        layoutParams.rightMargin = if (isHome) 0 else margin
        // Zeroes the margin on the unused side, so a margin left from an earlier bind for the
        // other team does not linger.
        layoutParams.gravity = (if (isHome) Gravity.START else Gravity.END) or Gravity.CENTER
    }

    /**
     * Hides all markers first, so any early return below leaves nothing stale from a previous bind
     * on screen.
     */
    private fun updateDisplay() {
        (findCachedView(AppR.id.indicator) as AppCompatImageView).visibility = View.GONE
        findCachedView(AppR.id.driveProgress).visibility = View.GONE
        findCachedView(AppR.id.firstDownLine).visibility = View.GONE
        val model = game ?: return
        val homeTeam = model.homeTeam ?: return
        val awayTeam = model.awayTeam ?: return
        // In live mode only, colors the end zones and labels each with up to the first three
        // characters of the team's short name, trimmed.
        if (isLive) {
            (findCachedView(AppR.id.homeEndZone) as FrameLayout).setBackgroundColor(homeTeam.colorInt)
            (findCachedView(AppR.id.awayEndZone) as FrameLayout).setBackgroundColor(awayTeam.colorInt)
            (findCachedView(AppR.id.homeEndZoneText) as AppCompatTextView).text =
                homeTeam.shortName.substring(0, min(homeTeam.shortName.length, 3)).trim()
            (findCachedView(AppR.id.awayEndZoneText) as AppCompatTextView).text =
                awayTeam.shortName.substring(0, min(awayTeam.shortName.length, 3)).trim()
        }
        // Falls back to the screen width when no positive width was computed, for example when the
        // end zones plus margins exceed the screen width.
        if (fieldWidth <= 0) {
            fieldWidth = Dimens.screenWidth()
        }
        val info = fieldInfo ?: return
        if (info.hideField) return
        val team = info.possessionTeam ?: return
        // On a touchdown the marker starts at the goal edge; otherwise a missing yardsFromGoalEnd
        // stops here with every marker still hidden.
        val startX = if (info.isTouchdown) {
            0
        } else {
            yardsToPixels(info.yardsFromGoalEnd) ?: return
        }
        // When the start yard is missing, the drive collapses to zero length at startX.
        val endX: Int = yardsToPixels(info.yardsFromGoalStart) ?: startX
        // A touchdown with no drive length has nothing to draw.
        if (info.isTouchdown && endX == startX) return
        val isHome = team.id == model.homeId
        val isIncreasing = startX <= endX
        (findCachedView(AppR.id.indicator) as ImageView).background =
            AppCompatResources.getDrawable(
                context, if (isHome) R.drawable.ic_indicator_left else R.drawable.ic_indicator_right)
        findCachedView(AppR.id.driveProgress).background = AppCompatResources.getDrawable(
            context, if (isHome) R.drawable.field_progress_left else R.drawable.field_progress_right)
        // Draws the bar only when the drive spans more than SIDE_OFFSET. When the drive runs away
        // from the start edge, the bar is shortened and shifted by SIDE_OFFSET. For example, with
        // SIDE_OFFSET at 9 px, startX 100 and endX 300 give a bar at 109 px with width 191 px.
        if (abs(endX - startX) > SIDE_OFFSET) {
            var progressStart = min(startX, endX)
            var progressWidth = abs(endX - startX)
            if (isIncreasing) {
                progressWidth -= SIDE_OFFSET
                progressStart += SIDE_OFFSET
            }
            positionView(findCachedView(AppR.id.driveProgress), progressStart, isHome)
            findCachedView(AppR.id.driveProgress).layoutParams.width = progressWidth
            findCachedView(AppR.id.driveProgress).visibility = View.VISIBLE
        }
        // Places the indicator SIDE_OFFSET before startX, measured from the possessing team's
        // side.
        positionView(findCachedView(AppR.id.indicator), startX - SIDE_OFFSET, isHome)
        (findCachedView(AppR.id.indicator) as ImageView).visibility = View.VISIBLE
        if (!isLive) return
        // Converts the yards to go into pixels with yardScale; a missing yardsToGo gives 0 and no
        // line. For example, 10 yards at 9.6 px per yard gives 96 px.
        val yardsToLine = (((info.yardsToGo ?: 0) * yardScale)).toInt()
        // Skips the line on goal-to-go downs and when it would fall before the field's start edge.
        if (!info.isAndGoal && yardsToLine > 0 && startX - yardsToLine >= 0) {
            positionView(findCachedView(AppR.id.firstDownLine), startX - yardsToLine, isHome)
            findCachedView(AppR.id.firstDownLine).visibility = View.VISIBLE
        }
    }

    /**
     * sideMargins is the number of pixels taken off the screen width in addition to the end zones.
     * A game without live field info ends up with only the end zones drawn.
     */
    fun bindLiveGame(game: Game, sideMargins: Int = 0) {
        this.game = game
        this.fieldInfo = game.footballLive?.fieldInfo
        isLive = true
        computeYardScale(sideMargins)
        updateDisplay()
    }

    /**
     * Draws a given field state without styling the end zones or drawing a first-down line, and
     * sizes the field from the screen width with no margins.
     */
    fun bindFieldInfo(fieldInfo: FootballFieldInfo, game: Game) {
        this.game = game
        this.fieldInfo = fieldInfo
        isLive = false
        computeYardScale(0)
        updateDisplay()
    }

    /**
     * Sizes the field from an explicit total width instead of the screen and does not redraw. Both
     * bind methods recompute the width from the screen, which replaces this value.
     */
    fun setOverallWidth(width: Int) {
        fieldWidth =
            width - (resources.getDimension(R.dimen.football_field_endzone_width) * 2).toInt()
        yardScale = fieldWidth.toDouble() / 100
    }

    // Looks up a child view by id once and caches it.
    fun findCachedView(resId: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        val cachedView = viewCache!![resId]
        return if (cachedView != null) {
            cachedView
        } else {
            val foundView = findViewById<View>(resId)
            viewCache!![resId] = foundView
            foundView
        }
    }

    companion object {
        /**
         * Pixel gap computed once, when the class is first used.
         */
        private val SIDE_OFFSET = Dimens.dpToPixels(3)
    }
}
