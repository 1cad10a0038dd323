package com.selterex.app.extensions

import com.selterex.app.model.GameFilter
import com.selterex.app.model.GameFilterType
import com.selterex.app.model.Settings
import com.selterex.library.base.extensions.isToday
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.data.GameListViewModel

/**
 * The games of [week] that match any of [filters]: a team filter matches its team's games, a
 * division or conference filter the games with a team of it, the favorites filter the games with a
 * favourite team. Rankings and college divisions have no football games. No filters: every game of
 * the week.
 */
fun GameListViewModel.gamesForFilters(filters: List<GameFilter>, week: String): List<Game> {
    val games = gamesForWeek(week)
    // No filters shows the whole week, not an empty list.
    if (filters.isEmpty()) return games
    return games.filter { game -> filters.any { it.matches(game) } }
}

private fun GameFilter.matches(game: Game): Boolean {
    // A team that is not loaded is left out. Division, conference and favourite filters then test
    // the other team only.
    val teams = listOfNotNull(game.homeTeam, game.awayTeam)
    return when (type) {
        // Here value is a team id, compared with the game's ids, so it needs no loaded team.
        GameFilterType.team -> value == game.homeId || value == game.awayId
        GameFilterType.division -> teams.any { it.divisionId == value }
        GameFilterType.conference -> teams.any { it.conferenceId == value }
        // Rankings and collegeDivision fall to else and match no game.
        GameFilterType.favorites -> teams.any { it.isFavorite }
        else -> false
    }
}

/** Spoiler guard: with "hide today's scores" on, the scores of today's games stay hidden. */
fun Game.isScoreHidden(): Boolean = Settings.instance.hideTodayScores && start.isToday()
