/*
 * Shows one stat category as a single table, for players or for teams, as chosen by the extras
 * that start sets. onCreate copies the extras into the view model and fields, then renders through
 * updateViews both right away and each time statsObservable emits. Nothing is drawn until the
 * model holds stats.
 */
package com.selterex.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.selterex.app.ui.stats.SingleStatTable
import com.selterex.app.ui.views.SportsToolbar
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.library.base.model.data.StatsViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class StatDetailActivity : SportsActivity() {

    /**
     * Looked up on each access, so it is only valid after setContentView has run in the base
     * onCreate.
     */
    private val toolbar: SportsToolbar
        get() = findViewById(R.id.toolbar)

    private var category = ""
    private var index = 0
    private val model: StatsViewModel by viewModels()

    override val layoutResourceId: Int
        get() = R.layout.activity_stat_detail
    override val notificationLayout: CoordinatorLayout
        get() = findViewById(R.id.coordinatorLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(toolbar)
        // Home-as-up is enabled only if the toolbar actually became the action bar.
        takeIf { getSupportActionBar() != null }?.run {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        }

        findViewById<BannerAdView>(R.id.bannerAdView).attachLifecycle(this)

        // Missing extras fall back to players, index 0 and an empty category.
        model.showPlayerStats = intent.getBooleanExtra("showPlayers", true)
        index = intent.getIntExtra("index", 0)
        category = intent.getStringExtra("cat") ?: ""
        getSupportActionBar()?.apply {
            title = category
        }

        // The immediate call covers stats that were already loaded before observation began.
        model.statsObservable.observe(this) { updateViews() }
        updateViews()
    }

    fun updateViews() {
        // Returns null when no stats are loaded, which skips the table update.
        val details = if (model.showPlayerStats) {
            model.stats?.playerStatsForCategory(category, index)
        } else {
            model.stats?.teamStatsForCategory(category, index)
        }

        details?.let { it.toList() }?.let { detailList ->
            findViewById<SingleStatTable>(R.id.singleStatTable)?.apply {
                updateForStatDetails(model.showPlayerStats, detailList, index)
            }
        }
    }

    companion object {

        fun start(showPlayers: Boolean, category: String, index: Int, context: Context) {
            context.startActivity(buildIntent(showPlayers, category, index, context))
        }

        /**
         * These extra keys must match the ones read in onCreate.
         */
        private fun buildIntent(
            showPlayers: Boolean,
            category: String,
            index: Int,
            context: Context
        ) = Intent(context, StatDetailActivity::class.java).apply {
            putExtra("showPlayers", showPlayers)
            putExtra("index", index)
            putExtra("cat", category)
        }
    }
}
