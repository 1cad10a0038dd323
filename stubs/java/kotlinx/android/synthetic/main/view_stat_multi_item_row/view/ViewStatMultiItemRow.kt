// Stands in for the Kotlin Android Extensions accessors of view_stat_multi_item_row (the compiler plugin can't run here).
package kotlinx.android.synthetic.main.view_stat_multi_item_row.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.sports.scores.football.schedule.kansas_city.chiefs.R

val View.numberCell: TextView get() = findViewById(R.id.numberCell)
val View.nameCell: TextView get() = findViewById(R.id.nameCell)
val View.layout: LinearLayout get() = findViewById(R.id.layout)
