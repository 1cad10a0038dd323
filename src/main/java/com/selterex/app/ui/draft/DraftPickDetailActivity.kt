/*
 * Shows details for one draft pick whose number arrives as an intent extra, normally put there by
 * `launch`. `onCreate` reads that number, asks DraftViewModel to refresh the pick and shows the
 * toolbar sync indicator. The observer hides the indicator in both the success and failure
 * branches. On success `updateViews` fills the toolbar title, photo, logo and text views, and a
 * failure message is shown as a notification.
 */
package com.selterex.app.ui.draft

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer

import com.selterex.app.R as AppR
import com.selterex.app.global.BuildChannel
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.SportsActivity
import com.selterex.app.ui.views.SportsToolbar
import com.selterex.app.utils.Notification
import com.selterex.library.base.model.DraftPick
import com.selterex.library.base.model.data.DraftViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_draft_pick_detail.*

class DraftPickDetailActivity : SportsActivity() {
    override val layoutResourceId = R.layout.activity_draft_pick_detail
    override val notificationLayout: CoordinatorLayout
        get() = coordinatorLayout
    // Looked up with findViewById on every access instead of being held in a field.
    private val toolbar: SportsToolbar
        get() = findViewById<View>(AppR.id.toolbar) as SportsToolbar
    // Stays 1 if the extra is absent, because 1 is also the default in getIntExtra.
    private var draftId = 1
    private val model by viewModels<DraftViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bannerAdView.attachLifecycle(this)

        // Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A single space stands in until `updateViews` replaces it with the pick's name.
        supportActionBar?.title = " "

        // Extras
        draftId = intent.getIntExtra(intentDraftId, 1)

        // Observers
        model.draftPick.observe(this, Observer {
            // The observed value is a Result: on success the pick is shown and the sync indicator
            // is hidden; on failure the indicator is hidden and the message is shown.
            val pick = it.getOrNull()
            if (pick != null) {
                updateViews(pick)
                toolbar.hideSync()
            } else {
                toolbar.hideSync()
                it.exceptionOrNull()?.let { ex ->
                    Notification.show(ex.message)
                }
            }
        })

        // Load
        model.refreshDraftPick(BuildChannel.version, draftId)
        // The indicator is shown after the refresh request, and the observer hides it again once a
        // Result arrives.
        toolbar.showSync()
    }

    private fun updateViews(pick: DraftPick) {
        // Toolbar
        supportActionBar?.title = pick.name

        // Image
        val imageUrl = pick.info?.pictureUrl
        // The photo loads only when logos are enabled and the URL is non-null and non-blank.
        // Otherwise the image view is hidden, which also covers picks without `info`.
        if (Settings.instance.showLogos && !imageUrl.isNullOrBlank()) {
            Picasso.get().load(imageUrl).into(profileImgView)
        } else {
            profileImgView.visibility = View.GONE
        }

        // Position
        schoolView.text = "${pick.position} • ${pick.school}"

        // Height, Weight, etc
        infoView.text = "${pick.height}, ${pick.weight}\n${pick.homeTown}"

        // Team logo
        if (Settings.instance.showLogos) {
            // The team logo follows the same logo setting as the photo, but it is hidden
            // regardless of whether the team has a logo.
            logoView.setImageDrawable(pick.team?.logo(this))
        } else {
            logoView.visibility = View.GONE
        }

        // Team
        teamView.text = pick.team?.nameModified.toString()

        // Round
        pickView.text = "Round ${pick.roundDisplay}, Pick ${pick.roundPick}"

        // Summary
        summaryView.text = pick.info?.summary

        // Analysis
        analysisText.text = pick.info?.analysis
    }

    companion object {
        private const val intentDraftId = "draft_id"
        /**
         * Stores the overall pick number under the key that `onCreate` reads back as `draftId`.
         */
        fun launch(pickId: Int, context: Context) {
            val intent = Intent(context, DraftPickDetailActivity::class.java)
            intent.putExtra(intentDraftId, pickId)
            context.startActivity(intent)
        }
    }
}
