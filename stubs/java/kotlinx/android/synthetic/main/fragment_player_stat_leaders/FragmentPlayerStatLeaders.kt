// Stands in for the Kotlin Android Extensions accessors of fragment_player_stat_leaders (the compiler plugin can't run here).
package kotlinx.android.synthetic.main.fragment_player_stat_leaders

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * Uncached, unlike the plugin's fragment cache.
 */
val Fragment.viewPager: ViewPager get() = requireView().findViewById(R.id.viewPager)
val Fragment.tabLayout: TabLayout get() = requireView().findViewById(R.id.tabLayout)
val Fragment.emptyView: View get() = requireView().findViewById(R.id.emptyView)
