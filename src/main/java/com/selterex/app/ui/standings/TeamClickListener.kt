package com.selterex.app.ui.standings

import android.view.View
import com.selterex.app.ui.activities.TeamActivity
import com.selterex.library.base.model.Team

/** Opens the team's screen when its row is tapped. */
class TeamClickListener(private val team: Team, private val view: View) : View.OnClickListener {

    /**
     * Opens from the bound row's context; the clicked view [v] is not used.
     */
    override fun onClick(v: View?) {
        TeamActivity.start(team.id, view.context)
    }
}
