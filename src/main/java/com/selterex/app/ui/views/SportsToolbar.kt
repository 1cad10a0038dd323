/*
 * Base app toolbar that tints itself with the theme colour on inflate and drives child icons found
 * by id. showSync and hideSync start and stop one shared rotation animation on the sync icon.
 * updateFor sets up the alarm, share and ticket icons for a game, and reset hides the sync layout
 * and the filter, alarm and ticket icons. Subclasses extend reset and use the activity getter.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import com.selterex.app.R
import com.selterex.app.helpers.GameFlags
import com.selterex.app.model.Settings
import com.selterex.app.ui.AlarmClickListener
import com.selterex.app.ui.activities.SportsActivity
import com.selterex.library.base.model.Game
import java.net.URLDecoder
import timber.log.Timber
import com.sports.scores.football.schedule.kansas_city.chiefs.R as FlavorR

open class SportsToolbar : Toolbar {

  /**
   * A single animation object per toolbar, shared by showSync and hideSync.
   */
  private val rotation = AnimationUtils.loadAnimation(context, FlavorR.anim.rotate)

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet)
      : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyle: Int)
      : super(context, attrs, defStyle)

  private fun hideIcons() {
    findViewById<AppCompatImageView>(R.id.toolbarFilterIcon).visibility = GONE
    findViewById<AppCompatImageView>(R.id.toolbarAlarmIcon).visibility = GONE
    findViewById<AppCompatImageView>(R.id.toolbarTicketIcon).visibility = GONE
  }

  private fun moveSync() {}

  protected val activity: AppCompatActivity?
    get() = (context as? ContextWrapper)?.baseContext as? AppCompatActivity

  fun hideSync() {
    // Cancel and then reset, so that the next showSync starts the spin from its first frame.
    rotation.cancel()
    rotation.reset()
    findViewById<FrameLayout>(R.id.toolbarSyncLayout).visibility = GONE
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // Keeps the icon at its final rotation after the animation ends instead of snapping back.
    rotation.fillAfter = true
    setBackgroundColor(Settings.instance.theme.color)
  }

  open fun reset() {
    hideSync()
    hideIcons()
  }

  fun showSync() {
    // The visibility check stops repeated calls from restarting the spin.
    if (findViewById<FrameLayout>(R.id.toolbarSyncLayout).visibility != VISIBLE) {
      moveSync()
      findViewById<FrameLayout>(R.id.toolbarSyncLayout).visibility = VISIBLE
      findViewById<AppCompatImageView>(R.id.toolbarSyncIcon).startAnimation(rotation)
    }
  }

  fun updateFor(game: Game) {
    title = ""
    if (game.isComplete) {
      hideIcons()
    } else {
      findViewById<AppCompatImageView>(R.id.toolbarAlarmIcon).visibility = VISIBLE
      (activity as? SportsActivity)?.let {
        // The alarm click listener is attached only when the activity is a SportsActivity.
        findViewById<AppCompatImageView>(R.id.toolbarAlarmIcon).setOnClickListener(AlarmClickListener(game, it))
      }
      findViewById<AppCompatImageView>(R.id.toolbarAlarmIcon).setImageDrawable(AppCompatResources.getDrawable(context, if (game.hasGameOrTeamAlarm) FlavorR.drawable.titlebar_alarm_on else FlavorR.drawable.titlebar_alarm))
    }
    findViewById<AppCompatImageView>(R.id.toolbarShareIcon).visibility = VISIBLE
    findViewById<AppCompatImageView>(R.id.toolbarShareIcon).setOnClickListener {
      GameFlags.share(game, context, game.liveBase?.statusLine1)
    }

    // The ticket icon needs a game that is neither complete nor cancelled and a non-blank URL; the
    // stored URL is URL-decoded as UTF-8 before it is parsed.
    if (!game.isCompleteOrCancelled && !game.ticketUrl.isNullOrBlank()) {
      findViewById<AppCompatImageView>(R.id.toolbarTicketIcon).visibility = VISIBLE
      findViewById<AppCompatImageView>(R.id.toolbarTicketIcon).setOnClickListener {
        try {
          context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(game.ticketUrl, "UTF-8"))))
        } catch (t: Throwable) {
          // Any failure, whether from decoding or from no app handling the intent, is logged
          // rather than thrown.
          Timber.e(t)
        }
      }
    } else {
      findViewById<AppCompatImageView>(R.id.toolbarTicketIcon).visibility = GONE
    }
  }
}
