package com.selterex.app.ui

import androidx.annotation.StringRes
import com.selterex.app.SportsApp

/** One row of SelectDialogFragment: its text, the value it reports and whether it is checked. */
class OptionItem(val label: String, val value: Any, var selected: Boolean) {

    /**
     * The string is resolved once, here, so the label does not follow a later change of locale.
     */
    constructor(@StringRes label: Int, value: Any, selected: Boolean) : this(SportsApp.get.getString(label), value, selected)

    val isSelected: Boolean
        get() = selected
}
