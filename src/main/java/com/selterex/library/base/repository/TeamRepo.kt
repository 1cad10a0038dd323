/*
 * Keeps teams in the team table through Db, each keyed by id and with its channel as a column to
 * query on. The user's favourite team ids are kept as a string set in the preferences. Saving
 * teams or changing a favourite posts the whole team list to teamsObservable; clear posts nothing.
 */
package com.selterex.library.base.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selterex.library.base.BaseLibrary
import com.selterex.library.base.db.Db
import com.selterex.library.base.model.Team

/** Teams in the database; the user's favourites in the preferences. */
object TeamRepo {
    private const val KEY_FAVORITES = "favorite_teams"

    private val teamsLive = MutableLiveData<List<Team>>()

    /** The teams again after a save or a change of favourites. */
    val teamsObservable: LiveData<List<Team>>
        get() = teamsLive

    fun clear() = Db.delete("team")

    fun saveTeams(teams: List<Team>) {
        Db.replace("team", teams.map { Db.row(it.id, it, Team::class.java, "channel" to it.channel) })
        teamsLive.postValue(getTeams())
    }

    /**
     * A null id gives null without a query, so StatRow.team can pass its optional teamId.
     */
    fun getTeam(id: Int?): Team? = id?.let { Db.get("team", it, Team::class.java) }

    fun findTeam(id: Int): Team? = getTeam(id)

    /** The team of a build channel, e.g. "kc". */
    fun getByChannel(channel: String): Team? =
        Db.query("team", Team::class.java, "channel = ?", arrayOf(channel)).firstOrNull()

    fun getTeams(): List<Team> = Db.query("team", Team::class.java, orderBy = "id")

    fun getTeamIds(): List<Int> = getTeams().map { it.id }

    /**
     * Ids are stored as strings: entries that are not ints are dropped, and no saved set gives an
     * empty one.
     */
    fun favoriteIds(): Set<Int> =
        BaseLibrary.prefs.getStringSet(KEY_FAVORITES, null)?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()

    fun isFavorite(id: Int): Boolean = id in favoriteIds()

    fun setFavorite(id: Int, favorite: Boolean) {
        // Adding an id already present or removing one that is absent still writes the set and
        // posts the teams.
        val ids = if (favorite) favoriteIds() + id else favoriteIds() - id
        BaseLibrary.prefs.edit().putStringSet(KEY_FAVORITES, ids.map { it.toString() }.toSet()).apply()
        teamsLive.postValue(getTeams())
    }
}
