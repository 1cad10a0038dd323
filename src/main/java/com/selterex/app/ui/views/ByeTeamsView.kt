package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R
import com.selterex.library.base.model.data.TeamViewModel

/** The game list's row of the teams that have no game in the shown week. */
class ByeTeamsView : LinearLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Ids with no known team are left out. */
    fun bind(teamIds: List<Int>, model: TeamViewModel) {
        // Names keep the order of [teamIds]. With no known team the text is empty, but the row
        // still shows.
        findViewById<AppCompatTextView>(R.id.byeTeamsText).text =
            teamIds.mapNotNull { model.team(it)?.nameModified }.joinToString(", ")
    }
}
