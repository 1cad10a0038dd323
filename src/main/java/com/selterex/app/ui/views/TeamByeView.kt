/*
 * Row view that shows a team's bye as the localized week label followed by the week number.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.R
import com.sports.scores.football.schedule.kansas_city.chiefs.R as FlavorR

class TeamByeView : FrameLayout {

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  /*===================================================================*/
  // Bind to UI
  /*===================================================================*/

  fun setByeWeek(bye: Int) {
    // For bye 7 the text is the week string, then a space, then 7.
    val byeText = "${resources.getString(FlavorR.string.week)} $bye"
    findViewById<AppCompatTextView>(R.id.timeTextView).text = byeText
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
      : super(context, attrs, defStyleAttr)
}
