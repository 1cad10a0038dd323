/*
 * Reads and writes the league, conference and division tables through Db, each object stored as a
 * row keyed by its id. Divisions also get a conference_id column, which divisionsFor filters on.
 * The lists come back ordered by id, clear empties all three tables, and each save replaces the
 * rows whose ids match.
 */
package com.selterex.library.base.repository

import com.selterex.library.base.db.Db
import com.selterex.library.base.model.Conference
import com.selterex.library.base.model.Division
import com.selterex.library.base.model.League

/** Leagues, conferences and divisions in the database. */
object LeagueRepo {

    fun hasLeagueData(): Boolean = Db.count("league") > 0

    /**
     * A league's row key is its id, so the version is looked up as that id.
     */
    fun findLeague(version: Int): League? = Db.get("league", version, League::class.java)

    /** The league of this build's version (its id). */
    fun getActiveLeague(version: Int): League? = findLeague(version)

    /** A stored league is in service; false before any season is loaded. */
    val isActive: Boolean
        get() = Db.query("league", League::class.java).any { it.active }

    fun conferences(): List<Conference> = Db.query("conference", Conference::class.java, orderBy = "id")

    fun divisions(): List<Division> = Db.query("division", Division::class.java, orderBy = "id")

    fun divisionsFor(conferenceId: Int): List<Division> =
        Db.query("division", Division::class.java, "conference_id = ?", arrayOf(conferenceId.toString()), "id")

    fun clear() {
        Db.delete("league")
        Db.delete("conference")
        Db.delete("division")
    }

    fun saveLeagues(leagues: List<League>) =
        Db.replace("league", leagues.map { Db.row(it.id, it, League::class.java) })

    fun saveConferences(conferences: List<Conference>) =
        Db.replace("conference", conferences.map { Db.row(it.id, it, Conference::class.java) })

    /**
     * divisionsFor queries the conference_id column, so a division saved without it would not be
     * found there.
     */
    fun saveDivisions(divisions: List<Division>) =
        Db.replace("division", divisions.map { Db.row(it.id, it, Division::class.java, "conference_id" to it.conferenceId) })
}
