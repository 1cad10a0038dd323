/*
 * Renders one row of a filter list: a label, a checkmark and highlight for selection, and optional
 * team logo and favorite icons beside the text. bindItem fills the row from a
 * GameFilterActivity.FilterItem and resolves team filters through TeamViewModel, while bindTeam
 * fills it straight from a Team. Both route selection through updateSelectedState and icons
 * through applyTeamDrawables. Child views come from findCachedView, whose lazily built map lets
 * repeated binds skip the view-tree search, and Settings is read on every bind.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R as AppR
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.GameFilterActivity
import com.selterex.app.utils.Dimens
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.data.TeamViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class FilterItemView : FrameLayout {

    /**
     * Maps each view id to the child found for it; created on the first lookup and kept for the
     * life of the view.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Holds the last item passed to bindItem; reading it before any bindItem call throws because
     * it is lateinit, and bindTeam never sets it.
     */
    lateinit var item: GameFilterActivity.FilterItem
        private set

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Selected rows get the theme highlight and a visible checkmark. Unselected rows hide the
     * checkmark with GONE, so it takes no space, and reset the background to 0, a fully
     * transparent color.
     */
    private fun updateSelectedState(selected: Boolean) {
        if (selected) {
            setBackgroundColor(Settings.getInstance().theme.highlightColor)
            (findCachedView(AppR.id.checkmark) as AppCompatImageView).setImageDrawable(
                AppCompatResources.getDrawable(context, R.drawable.checkmark))
            findCachedView(AppR.id.checkmark).visibility = View.VISIBLE
        } else {
            findCachedView(AppR.id.checkmark).visibility = View.GONE
            setBackgroundColor(0)
        }
    }

    fun bindItem(item: GameFilterActivity.FilterItem, model: TeamViewModel) {
        this.item = item
        (findCachedView(AppR.id.textView) as AppCompatTextView).text = item.label
        updateSelectedState(item.selected)

        // Only team filters whose value the model resolves get icons; a team filter with no
        // matching team falls through and is handled like a non-team filter.
        if (item.filter.isTeam) {
            val team = model.team(item.filter.value)
            if (team != null) {
                applyTeamDrawables(team)
                // Returns early so the drawables just applied are not cleared by the lines below.
                return
            }
        }

        (findCachedView(AppR.id.textView) as AppCompatTextView)
            .setCompoundDrawables(null, null, null, null)
    }

    /**
     * Takes the team and selection state directly and leaves item unset. The label follows the
     * showLongTeamNames setting.
     */
    fun bindTeam(team: Team, selected: Boolean) {
        (findCachedView(AppR.id.textView) as AppCompatTextView).text =
            if (Settings.getInstance().showLongTeamNames) team.fullName else team.name
        updateSelectedState(selected)
        applyTeamDrawables(team)
    }

    /**
     * Puts the logo at the start of the text and the favorite marker at the end. Either is null
     * when its setting or flag is off or its drawable can't be loaded, which leaves that slot
     * empty. setCompoundDrawables relies on the bounds set here: 18x18 dp for the logo and 11x13
     * dp for the marker.
     */
    fun applyTeamDrawables(team: Team) {
        var logoDrawable: Drawable? = null
        if (Settings.getInstance().showLogos) {
            logoDrawable = team.logo(context)
            logoDrawable?.setBounds(0, 0, Dimens.dpToPixels(18), Dimens.dpToPixels(18))
        }

        var favoriteDrawable: Drawable? = null
        if (team.isFavorite) {
            favoriteDrawable = AppCompatResources.getDrawable(context, R.drawable.favorite_list)
            favoriteDrawable?.setBounds(0, 0, Dimens.dpToPixels(11), Dimens.dpToPixels(13))
        }

        (findCachedView(AppR.id.textView) as AppCompatTextView).setCompoundDrawables(
            logoDrawable, null, favoriteDrawable, null)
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
}
