/*
 * Row view for a team that shows its name, an optional logo, a favourite star and an alarm icon.
 * bind fills every part from a Team and passes the given click listeners through to the icons. The
 * view does not change its own state on click, so callers use setFavorite to redraw the star after
 * a toggle.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R
import com.selterex.app.AppConfig
import com.selterex.app.model.Settings
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.hasAlarm
import com.sports.scores.football.schedule.kansas_city.chiefs.R as FlavorR

class TeamFavoriteView : LinearLayout {

  /**
   * Logo side length in pixels, fixed at construction.
   */
  val logoSize = ScreenUtils.dp(22)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  /*===================================================================*/
  // Data
  /*===================================================================*/

  fun bind(team: Team, favoriteClickListener: OnClickListener, alarmClickListener: OnClickListener) {
    findViewById<AppCompatTextView>(R.id.textView).text = team.fullName
    setFavorite(team.isFavorite)
    findViewById<AppCompatImageView>(R.id.favoriteView).setOnClickListener(favoriteClickListener)
    findViewById<AppCompatImageView>(R.id.alarmView).visibility = VISIBLE
    // The alarm icon shows the on image whenever the team has an alarm; otherwise it shows the
    // dark or light off image for the current theme.
    findViewById<AppCompatImageView>(R.id.alarmView).setImageDrawable(AppCompatResources.getDrawable(
          context, if (team.hasAlarm)
        FlavorR.drawable.alarm_on_menu
      else if (AppConfig.isDarkTheme())
        FlavorR.drawable.alarm_dark_menu
      else
        FlavorR.drawable.alarm_light_menu))
    findViewById<AppCompatImageView>(R.id.alarmView).setOnClickListener(alarmClickListener)
    // When logos are off, the drawable is cleared, so a recycled row keeps no earlier logo.
    if (Settings.instance.showLogos) {
      val logo = team.logo(context)
      // setCompoundDrawables draws with the drawable's own bounds, so these bounds are what size
      // the logo to a 22 dp square.
      logo?.setBounds(0, 0, logoSize, logoSize)
      findViewById<AppCompatTextView>(R.id.textView).setCompoundDrawables(logo, null, null, null)
    } else {
      findViewById<AppCompatTextView>(R.id.textView).setCompoundDrawables(null, null, null, null)
    }
  }

  /*===================================================================*/
  // UI
  /*===================================================================*/

  fun setFavorite(isFavorite: Boolean) {
    // Picks the selected star, or else the dark or light unselected star for the theme.
    findViewById<AppCompatImageView>(R.id.favoriteView).setImageDrawable(
        AppCompatResources.getDrawable(
            context,
            if (isFavorite)
              FlavorR.drawable.favorite_selected
            else if (AppConfig.isDarkTheme())
              FlavorR.drawable.favorite_dark
            else
              FlavorR.drawable.favorite_light))
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
      : super(context, attrs, defStyleAttr)
}
