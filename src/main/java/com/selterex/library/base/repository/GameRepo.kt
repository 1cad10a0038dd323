package com.selterex.library.base.repository

import com.selterex.library.base.db.Db
import com.selterex.library.base.db.LibraryDatabase
import com.selterex.library.base.model.Game

/** Games in the database, with the week, teams and start as columns to query on. */
object GameRepo {

    /** A week's title and the start (ms) of its first and last game. */
    internal class WeekSpan(val title: String, val first: Long, val last: Long)

    /**
     * Removes every stored game.
     */
    fun clear() = Db.delete("game")

    /**
     * Rows are replaced by game id, so a game saved twice keeps only its last version.
     */
    fun saveGames(games: List<Game>) = Db.replace("game", games.map { row(it) })

    fun saveGame(game: Game) = saveGames(listOf(game))

    /** Saves games from a live update, keeping the plays and boxscore stored for them. */
    fun updateGames(games: List<Game>) = saveGames(games.map { game ->
        if (game.plays != null && game.boxscore != null) game
        else getGame(game.id)?.let { game.copy(plays = game.plays ?: it.plays, boxscore = game.boxscore ?: it.boxscore) } ?: game
    })

    /**
     * Null when no game with that id is stored.
     */
    fun getGame(id: Int): Game? = Db.get("game", id, Game::class.java)

    /**
     * Ties in start are ordered by id, so games starting together keep a stable order.
     */
    fun getGames(): List<Game> = Db.query("game", Game::class.java, orderBy = "start, id")

    fun gamesForWeek(week: String): List<Game> =
        Db.query("game", Game::class.java, "week = ?", arrayOf(week), "start, id")

    /**
     * The same id is bound twice, once for each placeholder.
     */
    fun gamesForTeam(teamId: Int): List<Game> =
        Db.query("game", Game::class.java, "home_id = ? OR away_id = ?", arrayOf(teamId.toString(), teamId.toString()), "start, id")

    /** The first game starting at or after [millis]. */
    fun firstGameFrom(millis: Long): Game? =
        Db.query("game", Game::class.java, "start >= ?", arrayOf(millis.toString()), "start, id", "1").firstOrNull()

    /** The weeks in the order they are played. */
    internal fun weeks(): List<WeekSpan> =
        LibraryDatabase.db.rawQuery("SELECT week, MIN(start), MAX(start) FROM game GROUP BY week ORDER BY MIN(start)", null).use { c ->
            generateSequence { if (c.moveToNext()) WeekSpan(c.getString(0), c.getLong(1), c.getLong(2)) else null }.toList()
        }

    /**
     * The extra columns copy fields of the game for the queries above. start is stored as epoch
     * milliseconds, the unit firstGameFrom and weeks work in.
     */
    private fun row(game: Game) = Db.row(game.id, game, Game::class.java,
        "week" to game.week, "home_id" to game.homeId, "away_id" to game.awayId, "start" to game.start.millis)
}
