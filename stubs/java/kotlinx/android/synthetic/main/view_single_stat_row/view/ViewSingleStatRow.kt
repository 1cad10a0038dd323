// Stands in for the Kotlin Android Extensions accessors of view_single_stat_row (the compiler plugin can't run here).
package kotlinx.android.synthetic.main.view_single_stat_row.view

import android.view.View
import android.widget.TextView
import com.sports.scores.football.schedule.kansas_city.chiefs.R

val View.numberCell: TextView get() = findViewById(R.id.numberCell)
val View.statCell: TextView get() = findViewById(R.id.statCell)
val View.labelCell: TextView get() = findViewById(R.id.labelCell)
