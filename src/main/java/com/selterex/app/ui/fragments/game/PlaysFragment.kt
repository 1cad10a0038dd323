/*
 * Shows a game's play-by-play as a newest-first list with sticky section headers, built from the
 * game held by the activity-shared GameViewModel. updateViews picks a per-league builder that
 * flattens drives, innings or period-grouped plays into one `items` list, then tells the
 * RecyclerView adapter what changed, shows or hides the baseball at-bat panel, and toggles the
 * empty state. The adapter and the StickyLayoutManager both read that same `items` field, so it is
 * replaced before any notify call. onViewCreated wires up the list, renders once, and re-renders
 * on every successful game update.
 */
package com.selterex.app.ui.fragments.game

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.selterex.app.R
import com.selterex.app.global.BuildChannel
import com.selterex.app.ui.decorators.BottomBorderDecoration
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.game.BaseballPlayHeaderView
import com.selterex.app.ui.game.BaseballPlayView
import com.selterex.app.ui.game.BasketballPlayView
import com.selterex.app.ui.game.DriveHeaderView
import com.selterex.app.ui.game.DrivePlayView
import com.selterex.app.ui.game.HockeyPlayView
import com.selterex.app.ui.views.GameBaseballAtBatView
import com.selterex.library.base.model.League
import com.selterex.library.base.model.Play
import com.selterex.library.base.model.PlayItem
import com.selterex.library.base.model.baseball.BaseballPlay
import com.selterex.library.base.model.baseball.Inning
import com.selterex.library.base.model.data.GameViewModel
import com.selterex.library.base.model.football.Drive
import com.selterex.library.base.model.football.FootballPlay

class PlaysFragment : BaseFragment() {
    override val layoutResourceId: Int
        get() = R.layout.fragment_game_plays
    private val model: GameViewModel by activityViewModels()
    /**
     * Read through the model on each access, so every builder and bind sees the model's current
     * game, not a copy taken at creation.
     */
    private val game get() = model.game

    /**
     * Inflated from its ViewStub at most once and then reused, since a ViewStub can only be
     * inflated a single time and is gone from the layout afterwards.
     */
    private var baseballAtBatView: GameBaseballAtBatView? = null

    /**
     * Items of this type are the sticky headers for StickyLayoutManager and get adapter view type
     * 1.
     */
    interface HeaderItem : PlayItem, StickyHeader

    class InningItem(val inning: Inning) : HeaderItem
    class DriveItem(val drive: Drive) : HeaderItem
    class PeriodLabelItem(val label: String) : HeaderItem

    /**
     * Shared by the adapter and the sticky header handler; updateViews swaps in a new list rather
     * than mutating this one.
     */
    private var items: List<PlayItem> = listOf()

    /**
     * Visibility depends only on whether the list is empty; the message text is set only for an
     * empty list of a started game, and is otherwise left as the layout provides it.
     */
    private fun checkEmptyState() {
        requireView().findViewById<AppCompatTextView>(R.id.empty)?.run {
            visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }

        requireView().findViewById<RecyclerView>(R.id.list)?.run {
            visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        }

        val emptyView = requireView().findViewById<AppCompatTextView>(R.id.empty)
        if (items.isEmpty() && game.hasStarted) {
            val isCollege = League.isCollege(game.leagueId)
            // Without live status the game is treated like pregame
            val isPregame = game.live?.isPregameOrWarmup() ?: true
            if (isCollege && !isPregame) {
                emptyView?.setText(R.string.game_empty_plays_college)
            } else {
                emptyView?.text = ""
            }
        }
    }

    private fun itemsForFootball(): MutableList<PlayItem> {
        val items = mutableListOf<PlayItem>()
        // Reversing both drives and their plays puts the newest first, with each drive's header
        // directly above its plays; drives with null or empty plays add nothing, not even a
        // header.
        game.plays?.drives?.reversed()?.forEach { drive ->
            val plays = drive.plays
            if (!plays.isNullOrEmpty()) {
                items.add(DriveItem(drive))
                items.addAll(plays.reversed())
            }
        }
        return items
    }

    private fun itemsForBaseball(): MutableList<PlayItem> {
        val items = mutableListOf<PlayItem>()
        game.plays?.innings?.reversed()?.forEach { inning ->
            val plays = inning.plays
            if (!plays.isNullOrEmpty()) {
                items.add(InningItem(inning))
                items.addAll(plays.reversed())
            }
        }
        return items
    }

    private fun itemsForHockey(): MutableList<PlayItem> {
        val items = mutableListOf<PlayItem>()
        // Starts at 0, so a play with a null period (mapped to 0) at the top gets no label.
        // Example, periods after reversal 4,4,3: label(4), play, play, label(3), play. A period
        // that reappears after another one gets a second label.
        var currentPeriod = 0
        game.plays?.plays?.reversed()?.forEach { play ->
            val period = play.period ?: 0
            if (period != currentPeriod) {
                items.add(PeriodLabelItem(play.periodDisplay(BuildChannel.version)))
                currentPeriod = period
            }
            items.add(play)
        }
        return items
    }

    private fun itemsForBasketball(): MutableList<PlayItem> {
        val items = mutableListOf<PlayItem>()
        // Same grouping as hockey: a label is inserted whenever the period differs from the
        // previous play's.
        var currentPeriod = 0
        game.plays?.plays?.reversed()?.forEach { play ->
            val period = play.period ?: 0
            if (period != currentPeriod) {
                items.add(PeriodLabelItem(play.periodDisplay(BuildChannel.version)))
                currentPeriod = period
            }
            items.add(play)
        }
        return items
    }

    inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Both layouts are fixed from the league when the adapter is built, so each view type
         * inflates one layout for the adapter's whole life.
         */
        private val headerPlayRes: Int
        private val playRes: Int

        init {
            headerPlayRes = when {
                League.isBaseball(game.leagueId) -> R.layout.view_baseball_play_header
                League.isFootball(game.leagueId) -> R.layout.view_drive_header
                else -> R.layout.view_scoring_header
            }
            playRes = when {
                League.isBasketball(game.leagueId) -> R.layout.view_basketball_play
                League.isBaseball(game.leagueId) -> R.layout.view_baseball_play
                League.isHockey(game.leagueId) -> R.layout.view_hockey_play
                else -> R.layout.view_drive_play
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // Type 1 selects headerPlayRes and type 0 selects playRes in onCreateViewHolder; the
            // bind casts below rely on that layout matching the item.
            return if (items[position] is HeaderItem) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            // A `when` takes the first matching branch, so an item matching FootballPlay or
            // BaseballPlay never reaches the generic Play branch.
            when (item) {
                is FootballPlay -> {
                    (holder.itemView as DrivePlayView).bindPlay(item, game.leagueId)
                }
                is BaseballPlay -> {
                    (holder.itemView as BaseballPlayView).bindPlay(item)
                }
                is Play -> {
                    // A generic Play in a league that is neither basketball nor hockey is left
                    // unbound, showing whatever the recycled view held.
                    if (League.isBasketball(game.leagueId)) {
                        (holder.itemView as BasketballPlayView).bindPlay(item)
                    } else if (League.isHockey(game.leagueId)) {
                        (holder.itemView as HockeyPlayView).bindPlay(item)
                    }
                }

                is DriveItem -> {
                    (holder.itemView as DriveHeaderView).bindDrive(item.drive, game, (position == 0))
                }
                is InningItem -> {
                    (holder.itemView as BaseballPlayHeaderView).bindInning(item.inning)
                }
                is PeriodLabelItem -> {
                    (holder.itemView as TextView).text = item.label
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutId = if (viewType == 1) headerPlayRes else playRes
            // An empty anonymous holder is enough because binding works by casting itemView
            // directly.
            return object : RecyclerView.ViewHolder(
                LayoutInflater
                    .from(requireContext())
                    .inflate(layoutId, parent, false)
            ) {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = StickyLayoutManager(requireContext(), object : StickyHeaderHandler {
                // Reads the field on each call, so the headers follow whichever list updateViews
                // last assigned.
                override fun getAdapterData(): List<*> {
                    return items
                }
            })
        }

        requireView().findViewById<RecyclerView>(R.id.list).apply {
            setAdapter(ListAdapter())
        }

        requireView().findViewById<RecyclerView>(R.id.list).addItemDecoration(BottomBorderDecoration())

        // Only a non-null game triggers a refresh; failed or empty results leave the current list
        // on screen.
        model.gameObservable.observe(viewLifecycleOwner) { result ->
            val fetchedGame = result.getOrNull()
            if (fetchedGame != null) {
                updateViews()
            }
        }

        // Renders whatever game the model already holds, without waiting for the observer.
        updateViews()
    }

    fun updateViews() {
        val newItems = when {
            League.isBasketball(game.leagueId) -> {
                itemsForBasketball()
            }
            League.isBaseball(game.leagueId) -> {
                itemsForBaseball()
            }
            League.isHockey(game.leagueId) -> {
                itemsForHockey()
            }
            else -> {
                itemsForFootball()
            }
        }

        var updated = false

        if (items.isNotEmpty()) {
            // Assumes growth only happens at the top. Example: 10 old items, 13 new gives diff 3:
            // position 0 (the top header) changed, positions 1–3 inserted, and the 9 items at
            // positions 4–12 rebound.
            val diff = newItems.size - items.size

            items = newItems

            // Newest entries are listed first, so added items land right below the top header
            if (diff > 0) {
                requireView().findViewById<RecyclerView>(R.id.list)?.adapter?.notifyItemChanged(0)
                requireView().findViewById<RecyclerView>(R.id.list)?.adapter?.notifyItemRangeInserted(1, diff)
                requireView().findViewById<RecyclerView>(R.id.list)?.adapter?.notifyItemRangeChanged(diff + 1, newItems.size - diff - 1)
                updated = true
            }
        }

        // Reached on the first fill, and whenever the list kept its size or shrank; everything is
        // rebound.
        if (!updated) {
            items = newItems
            requireView().findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
        }

        val baseballPlaysStatus = game.plays?.baseballPlaysStatus
        // When the status is null the panel is not touched and keeps its previous visibility.
        if (baseballPlaysStatus != null) {
            if (baseballAtBatView == null) {
                baseballAtBatView = requireView().findViewById<ViewStub>(R.id.baseballAtBatStub).inflate() as GameBaseballAtBatView
            }

            // A completed game hides the panel while it stays inflated for later updates.
            if (!game.isComplete) {
                baseballAtBatView?.bindStatus(baseballPlaysStatus)

                baseballAtBatView?.visibility = View.VISIBLE
            } else {
                baseballAtBatView?.visibility = View.GONE
            }
        }

        // Runs after `items` is replaced, so the empty state matches the new list.
        checkEmptyState()
    }

    companion object {
        private const val TAG = "PlaysFragment"

        /**
         * Takes no arguments; everything shown comes from the activity's GameViewModel.
         */
        fun create(): PlaysFragment {
            return PlaysFragment()
        }
    }
}
