package com.selterex.app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.draft.DraftFragment
import com.selterex.app.ui.stats.StatLeadersFragment
import com.selterex.app.ui.team.TeamListFragment

abstract class BaseFragment : Fragment() {

    @get:LayoutRes
    abstract val layoutResourceId: Int

    /**
     * Null when the host is not a MainActivity or the fragment is detached.
     */
    val mainActivity: MainActivity?
        get() = activity as? MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutResourceId, container, false)
    }

    /**
     * A screen of the main drawer is remembered when shown, so MainActivity opens it again next
     * time; the game list and settings clear it. Pages inside another fragment change nothing.
     */
    override fun onResume() {
        super.onResume()
        // A null parentFragment marks a top-level screen, so pages nested in a pager leave the
        // stored choice alone.
        if (mainActivity != null && parentFragment == null) {
            // Any other top-level fragment stores null, which clears the remembered screen.
            AppPrefs.lastFragment = when (this) {
                is NewsFragment -> "news"
                is TeamListFragment -> "teams"
                is StandingsFragment -> "stand"
                is StatLeadersFragment -> "stats"
                is DraftFragment -> "draft"
                else -> null
            }
        }
    }
}
