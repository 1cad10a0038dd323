package com.selterex.library.base.model.stats

import com.selterex.library.base.model.Player
import com.selterex.library.base.model.StatRowItem
import com.selterex.library.base.model.Team
import com.selterex.library.base.repository.TeamRepo
import com.squareup.moshi.JsonClass

/** The league's stat leaders: player and team categories. */
@JsonClass(generateAdapter = true)
class Stats(
    val players: List<StatCategory> = emptyList(),
    val teams: List<StatCategory> = emptyList()
) {
    /**
     * Category names in the order the categories arrived, matching the indices of players.
     */
    val playerCategories: List<String>
        get() = players.map { it.category }

    val teamCategories: List<String>
        get() = teams.map { it.category }

    /** The category's header row, then its rows ordered by column [index]. */
    fun playerStatsForCategory(category: String, index: Int): List<StatRow> = players.rowsFor(category, index)

    /**
     * Same as playerStatsForCategory, for team categories: empty for an unknown category, else the
     * header row first.
     */
    fun teamStatsForCategory(category: String, index: Int): List<StatRow> = teams.rowsFor(category, index)

    /** Per column of the category: a header, then the top [count] rows by that column. */
    fun topPlayerStats(category: String, count: Int = TOP_COUNT): List<TopStat> = players.topFor(category, count)

    /**
     * Same as topPlayerStats, for team categories.
     */
    fun topTeamStats(category: String, count: Int = TOP_COUNT): List<TopStat> = teams.topFor(category, count)

    /** For each team category: its header row, then the team's row (values and ranks). */
    fun teamStats(teamId: Int): List<StatRow> = teams.flatMap { cat ->
        cat.rows.firstOrNull { it.teamId == teamId }?.let { listOf(cat.headerRow, it) } ?: emptyList()
    }

    /**
     * Empty when no category has that name; otherwise the header row is always element 0, so data
     * rows start at 1.
     */
    private fun List<StatCategory>.rowsFor(category: String, index: Int): List<StatRow> =
        firstOrNull { it.category == category }?.let { listOf(it.headerRow) + it.sortedBy(index) } ?: emptyList()

    private fun List<StatCategory>.topFor(category: String, count: Int): List<TopStat> {
        // An unknown category yields no items at all, not even headers.
        val cat = firstOrNull { it.category == category } ?: return emptyList()
        // With 3 headers, 5 rows and count 3 this gives 3 × (1 header + 3 leaders) = 12 items. A
        // leader with no rank for the column takes its position in the column, 1 to count.
        return cat.headers.indices.flatMap { column ->
            listOf(TopStat(0, cat.headerRow, column, isHeader = true)) +
                cat.sortedBy(column).take(count).mapIndexed { i, row -> TopStat(row.ranks?.getOrNull(column) ?: i + 1, row, column) }
        }
    }

    /**
     * TOP_COUNT is the default number of leaders per column in topPlayerStats and topTeamStats.
     */
    companion object {
        const val TOP_COUNT = 3
    }
}

/**
 * One stat category; every row's values and ranks are indexed by the same column positions as
 * headers.
 */
@JsonClass(generateAdapter = true)
class StatCategory(
    /** e.g. "Passing" */
    val category: String,
    val headers: List<StatHeader> = emptyList(),
    val rows: List<StatRow> = emptyList()
) {
    /**
     * Built anew on every read, carrying the category name and headers but no values or ranks.
     */
    val headerRow: StatRow
        get() = StatRow(isHeader = true, category = category, headers = headers)

    /** Rows by their rank in the column, else by its value, highest first. */
    fun sortedBy(column: Int): List<StatRow> = rows.sortedWith(
        compareBy<StatRow> { it.ranks?.getOrNull(column) ?: Int.MAX_VALUE }
            .thenByDescending { it.values?.getOrNull(column)?.replace(",", "")?.toDoubleOrNull() ?: Double.NEGATIVE_INFINITY }
    )
}

/**
 * Either label may be absent from the JSON.
 */
@JsonClass(generateAdapter = true)
class StatHeader(
    val shortLabel: String? = null,
    val longLabel: String? = null
)

/** A header row (category and headers) or a player's or team's numbers in the headers' columns. */
@JsonClass(generateAdapter = true)
class StatRow(
    override val isHeader: Boolean = false,
    val category: String? = null,
    val headers: List<StatHeader>? = null,
    val values: List<String>? = null,
    val ranks: List<Int>? = null,
    val player: Player? = null,
    val teamId: Int? = null
) : StatRowItem {
    /**
     * Looked up in the database on every read; null when teamId is null or no stored team has that
     * id.
     */
    val team: Team?
        get() = TeamRepo.getTeam(teamId)
}

/** One leader of a stat column ([row]'s value at [statIndex]), or that column's header. */
class TopStat(
    val rank: Int,
    val row: StatRow,
    val statIndex: Int,
    override val isHeader: Boolean = false
) : StatRowItem
