// Stands in for the Kotlin Android Extensions accessors of activity_main (the compiler plugin can't run here).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * Uncached here; the plugin caches views per activity.
 */
val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
val Activity.navigationView: NavigationView get() = findViewById(R.id.navigationView)
