// Stands in for the Kotlin Android Extensions accessors of activity_draft_pick_detail (the compiler plugin can't run here).
package kotlinx.android.synthetic.main.activity_draft_pick_detail

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.selterex.app.ui.views.ad.BannerAdView
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * Finds each view by id on every read, unlike the plugin's accessors, which cache found views per
 * activity.
 */
val Activity.coordinatorLayout: CoordinatorLayout get() = findViewById(R.id.coordinatorLayout)
val Activity.bannerAdView: BannerAdView get() = findViewById(R.id.bannerAdView)
val Activity.profileImgView: ImageView get() = findViewById(R.id.profileImgView)
val Activity.schoolView: TextView get() = findViewById(R.id.schoolView)
val Activity.infoView: TextView get() = findViewById(R.id.infoView)
val Activity.logoView: ImageView get() = findViewById(R.id.logoView)
val Activity.teamView: TextView get() = findViewById(R.id.teamView)
val Activity.pickView: TextView get() = findViewById(R.id.pickView)
val Activity.summaryView: TextView get() = findViewById(R.id.summaryView)
val Activity.analysisText: TextView get() = findViewById(R.id.analysisText)
