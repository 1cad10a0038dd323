package com.selterex.app.ui.game

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.library.base.extensions.ordinalNumber
import com.selterex.library.base.model.baseball.Inning
import com.sports.scores.football.schedule.kansas_city.chiefs.R.string

/** The header above an inning's plays, e.g. "Top 3rd" or "Bottom 9th". */
class BaseballPlayHeaderView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /** A half other than "top" or "bottom" shows the inning alone. */
    fun bindInning(inning: Inning) {
        // The ordinal is shown on its own, or passed as the format argument of the top and bottom
        // strings.
        val number = inning.number.ordinalNumber
        // The half is matched without regard to case; a null half falls to the last branch and
        // shows only the ordinal.
        text = when (inning.half?.lowercase()) {
            "top" -> context.getString(string.inning_top, number)
            "bottom" -> context.getString(string.inning_bottom, number)
            else -> number
        }
    }
}
