package com.selterex.app.ui.views

import com.selterex.app.ui.ToggleView

/** Told which segment of a ToggleLayout the user picked. */
interface SelectionListener {
    /**
     * Receives the segment view itself, not its index.
     */
    fun onSelected(view: ToggleView)
}
