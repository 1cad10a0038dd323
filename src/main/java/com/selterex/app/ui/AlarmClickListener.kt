package com.selterex.app.ui

import android.view.View
import com.selterex.app.ui.activities.BaseActivity
import com.selterex.app.ui.activities.NotificationActivity
import com.selterex.library.base.model.Game

/** The alarm icon of a game: a tap or a long press opens the game's alert choices. */
class AlarmClickListener(private val game: Game, private val activity: BaseActivity) : View.OnClickListener, View.OnLongClickListener {

    override fun onClick(v: View?) {
        NotificationActivity.startForGame(game, activity)
    }

    override fun onLongClick(v: View?): Boolean {
        onClick(v)
        // Returning true consumes the long press, so no click follows it and the system gives its
        // long-press feedback.
        return true
    }
}
