/*
 * Holds the draft board's filter and the screen that sets it. DraftFilter keeps a round and a team
 * id, with 0 meaning any, and stores both in its own preferences file. DraftFilterActivity reads
 * the saved filter and lists "all picks", then round choices, then team choices, under group
 * headers. A tap saves that choice and finishes, and DraftFragment reads the filter again on
 * resume. Round choices appear only after DraftViewModel delivers picks from the refresh this
 * screen requests.
 */
package com.selterex.app.ui.draft

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.global.BuildChannel
import com.selterex.app.model.Settings
import com.selterex.app.ui.activities.SportsActivity
import com.selterex.library.base.model.DraftPick
import com.selterex.library.base.model.data.DraftViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * The draft board's filter: all picks, one round or one team (0 means none). Kept in its own
 * preferences, where DraftFilterActivity writes it and DraftFragment reads it.
 */
class DraftFilter(val round: Int = 0, val teamId: Int = 0) {

    /**
     * Both parts must match. DraftFilter(round = 2) accepts every team's round-2 pick, and
     * DraftFilter() accepts every pick.
     */
    fun matches(pick: DraftPick) = (round == 0 || pick.round == round) && (teamId == 0 || pick.teamId == teamId)

    companion object {
        private const val PREFS = "draft_filter"

        // A key that was never written reads as 0, so with no saved filter the board shows every
        // pick.
        fun read(context: Context): DraftFilter = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).let {
            DraftFilter(it.getInt("round", 0), it.getInt("team", 0))
        }

        fun save(context: Context, filter: DraftFilter) {
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // read right after this already sees the new values.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("round", filter.round)
                .putInt("team", filter.teamId)
                .apply()
        }
    }
}

/**
 * Lists the choices of the draft filter; a tap saves the choice and closes the screen. The rounds
 * come from the draft itself, so they appear once it has loaded.
 */
class DraftFilterActivity : SportsActivity() {

    override val layoutResourceId = R.layout.activity_draft_filter
    override val notificationLayout get() = findViewById<CoordinatorLayout>(R.id.coordinatorLayout)

    private val draftModel: DraftViewModel by viewModels()
    private val teamModel: TeamViewModel by viewModels()

    /** A group title (no filter) or a choice with the filter it saves. */
    private class Choice(val label: String, val filter: DraftFilter?)

    private var choices: List<Choice> = emptyList()
    private var rounds: List<Int> = emptyList()
    /**
     * Read in onCreate before the adapter binds anything. It is compared with each choice to check
     * that choice's radio button.
     */
    private lateinit var current: DraftFilter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.draft_filter_title)
        }

        current = DraftFilter.read(this)
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@DraftFilterActivity)
            adapter = ChoiceAdapter()
        }
        // The first build has only "all picks" and the teams; rounds are added when the picks
        // arrive.
        updateChoices()

        draftModel.draftPicks.observe(this) { result ->
            result.getOrNull()?.let { picks ->
                rounds = picks.map { it.round }.distinct().sorted()
                updateChoices()
            }
        }
        // The observer is registered before the refresh, so the refresh's result reaches it.
        draftModel.refreshDraft(BuildChannel.version)
    }

    private fun updateChoices() {
        val list = mutableListOf(Choice(getString(R.string.draft_all_picks), DraftFilter()))
        if (rounds.isNotEmpty()) {
            list += Choice(getString(R.string.draft_rounds), null)
            list += rounds.map { Choice(getString(R.string.draft_round, it), DraftFilter(round = it)) }
        }
        list += Choice(getString(R.string.draft_teams), null)
        // Sorted by full name even when short names are shown, so the order does not change with
        // the setting.
        list += teamModel.teams.filter { !it.isTemporary }.sortedBy { it.fullName }.map {
            Choice(if (Settings.instance.showLongTeamNames) it.fullName else it.name, DraftFilter(teamId = it.id))
        }
        choices = list
        // The whole list is rebuilt, so every row is refreshed.
        findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
    }

    private fun select(filter: DraftFilter) {
        DraftFilter.save(this, filter)
        // Returning to the draft board resumes DraftFragment, which reads the value saved here.
        finish()
    }

    private inner class ChoiceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = choices.size

        /**
         * A null filter marks a group header, which gets view type 1.
         */
        override fun getItemViewType(position: Int) = if (choices[position].filter == null) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 1) R.layout.view_filter_header else R.layout.view_select_item
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val choice = choices[position]
            (holder.itemView as TextView).text = choice.label
            // Headers end here, so they get no check state and no click.
            val filter = choice.filter ?: return
            (holder.itemView as RadioButton).apply {
                // DraftFilter has no equals of its own, so each field is compared separately.
                isChecked = filter.round == current.round && filter.teamId == current.teamId
                setOnClickListener { select(filter) }
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, DraftFilterActivity::class.java))
        }
    }
}
