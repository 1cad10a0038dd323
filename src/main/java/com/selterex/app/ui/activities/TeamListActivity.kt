/*
 * Hosts the team list fragment under a "Teams" toolbar and forwards search intents to it. onCreate
 * reuses a fragment restored under the "team" tag, or creates one, and stores it in the fragment
 * field. checkIntent passes the search query to that fragment both on each resume and when a new
 * intent arrives.
 */
package com.selterex.app.ui.activities

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.selterex.app.R
import com.selterex.app.ui.team.TeamListFragment
import com.sports.scores.football.schedule.kansas_city.chiefs.R as ChiefsR

class TeamListActivity : SportsActivity() {
    override val layoutResourceId = ChiefsR.layout.activity_team_list
    override val notificationLayout get() =
        this.findViewById<CoordinatorLayout>(R.id.coordinatorLayout)!!

    /**
     * This is set in onCreate. checkIntent skips the search while it is still null.
     */
    private var fragment: TeamListFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbarView)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Teams"
        }
        // A new fragment is added on the first onCreate; after recreation the restored one is kept.
        val fragment = supportFragmentManager.findFragmentByTag("team") as? TeamListFragment ?: TeamListFragment.newInstance(true)

        supportFragmentManager.beginTransaction().apply {
            // The isAdded check stops a restored fragment from being added a second time. The
            // commit runs either way and is empty when nothing was added.
            if (!fragment.isAdded) add(ChiefsR.id.fragmentContainer, fragment, "team")
            commit()

            this@TeamListActivity.fragment = fragment
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // This runs on every resume, so a search intent's query is sent to the fragment again each
        // time the screen returns.
        checkIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // super.onNewIntent does not replace the activity's stored intent. A later resume
        // therefore still checks the earlier intent.
        checkIntent(intent)
    }

    private fun checkIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action && fragment != null) {
            // A search intent without a query string is ignored.
            val query = intent.getStringExtra(SearchManager.QUERY)
            query?.also { textQuery ->
                fragment!!.searchMade(textQuery)
            }
        }
    }
}
